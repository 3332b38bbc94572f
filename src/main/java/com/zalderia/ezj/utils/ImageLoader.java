/*
 * Loads bitmaps into ImageViews by url, using a two-level memory cache and a queue of background
 * downloads. loadImage resets a ten-second purge timer, tags the view with the url and shows a
 * cached bitmap at once. On a miss it queues an ImageLoadTask, which the Executor thread takes in
 * order and starts once one of 50 semaphore permits is free. The task downloads off the main
 * thread, then returns its permit, caches the bitmap and sets it only if the view's tag still
 * matches. The first level keeps at most ten strong entries in access order and spills the least
 * recently used into soft references the GC may drop; both levels are emptied when the timer
 * fires.
 */
package com.zalderia.ezj.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ImageLoader { 
 	private final static String TAG = "ImageLoader"; 
 	//最大容量设置为 10，LRU用linkedHashMap存储方便查找更新。
 	private static final int MAX_CAPACITY = 10;
 	/**
 	 * 10 * 1000 ms is 10 s, counted from the latest loadImage call.
 	 */
 	private static final long DELAY_BEFORE_PURGE = 10 * 1000L; // in milliseconds    
 	//一级内存缓存
 	private HashMap<String, Bitmap> mFirstLevelCache = new LinkedHashMap<String, Bitmap>(MAX_CAPACITY/2, 0.75f, true) {    
 		private static final long serialVersionUID = 1L;      
 		//当缓存的图片大于10张后，把最老的移到二级缓存mSecondLevelCache
 		@Override
 		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {      
 			// The access-order flag (true) makes get and put move an entry to the end, so eldest
 			// is the least recently used one. This check runs after each put, so the 11th distinct
 			// url pushes the oldest entry into the soft second level before it leaves this map.
 			if (size() > MAX_CAPACITY) {        
 				mSecondLevelCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
 				return true;      
 			}       
 			return false;    
 		}  
 	};
 	
 	//二级缓存：    
 	private ConcurrentHashMap<String, SoftReference<Bitmap>> mSecondLevelCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(MAX_CAPACITY/2);  
 	
 	//存下任务队列
 	private final BlockingQueue<ImageLoadTask> mTasks = new LinkedBlockingQueue<ImageLoadTask>();
 	   
 	//清除缓存
 	private Runnable mClearCache = new Runnable() {  
 		@Override    
 		public void run() {      
 			clear();     
 		}  
	};  
 	
 	/**
 	 * The Handler binds to the looper of the thread that constructs the ImageLoader, so
 	 * mClearCache runs on that thread. Construction therefore needs a thread with a Looper, such
 	 * as the main thread.
 	 */
 	private Handler mPurgeHandler = new Handler();
 	
	  //构造函数开启一个线程，同时最多执行50个任务
		public ImageLoader(){ 
			// All field initializers, including mTasks, mSemaphore and mExecutor, run before this
			// body, so the thread starts with everything it uses already set; each instance starts
			// its own thread.
			mExecutor.start(); 
		}
		
		private void resetPurgeTimer() {   
			// Removing the pending clear first means repeated calls only push the purge back. With
			// loads at 0 s and 4 s, the caches clear at 14 s, not at 10 s.
			mPurgeHandler.removeCallbacks(mClearCache);  
			mPurgeHandler.postDelayed(mClearCache, DELAY_BEFORE_PURGE); 
		} 
		
		private void clear() {   
			mFirstLevelCache.clear();    
			mSecondLevelCache.clear();
		}  
		 
		  public class ImageLoadTask extends AsyncTask<Object, Void, Bitmap>{  
			  
			  BaseAdapter adapter;
			  String url;
			  ImageView imageView;
			   
			  public ImageLoadTask(String url,ImageView imageView){   
				  this.url = url;   
				  this.imageView = imageView;
			  } 
			              
			  @Override   
			  protected Bitmap doInBackground(Object... params) {   
				  Log.d(TAG, "func doInBackground-----");
				//准备好访问网络获取图片
				  Bitmap bitmap = loadImageFromInternet(url);
				  return bitmap;     
			  } 
 
			  /**
			   * The permit is released first and for every result, including null, so a failed
			   * download still frees a slot for the Executor.
			   */
			  @Override    
			  protected void onPostExecute(Bitmap result) {   
				//访问网络执行完后要向Semaphore释放一个信号量
				  //新开始的任务就可以执行访问操作了。
				  mSemaphore.release();
				  if(result != null){
					//当拿到bitmap时，这时要做的事
					  addImage2Cache(url, result);           
					  // Only while the view still wants this url: a reused view may show another now.
					  if (url.equals(imageView.getTag())) imageView.setImageBitmap(result);                    
				  } } 
		  }

		  //逐个执行队列中任务的线程
		  Executor mExecutor = new Executor();
		  //创建一个信号量，信号量的个数代表可以运行的线程总数。
		  //这里设为50，意思也可以 说是可以访问网络的实例总数
		  Semaphore mSemaphore = new Semaphore(50); 
		  //信号量：就是其内部维护着一个变量，程序在运行时只能动态改变这个变量的值，而不能静态设置。
		  /**
		   * * 信号量使用步骤： * 1、构造Semaphore得到Semaphore对象 * 2、ac.acquire()执行该步时
		   * 如果不是堵塞状态一个信号量就会被占用，一旦超过设定的信号量就会使得该请求进入堵塞状态。 * 3、处理核心任务 * 4、ac.release
		   * * roelease()执行完毕后就会释放刚才占用的信号量
		   */
		  // 一个小程序，其实是一个继承于Thread的线程类。
		  // 原理很简单，先把任务放入到一个队列中，然后进行逐个运行 。
		  class Executor extends Thread{  
		    /**
		     * Tasks start strictly in queue order. When all 50 permits are held, acquire blocks
		     * and later tasks wait in mTasks. An interrupt during take or acquire is only logged,
		     * and the loop goes on.
		     */
		    @Override   
		    public void run() {    
		      while (true) {     
		       try {      
		    	//取出一个任务并执行（take方法获取BlockingQueue最前面的一个对象，如果BlockingQueue是空的，那么take方法将会阻塞，
		    	 //直到有对象进入到BlockingQueue
		        ImageLoadTask imageLoadTask = mTasks.take();
		        if (imageLoadTask != null) {
		         //获取一个信号量，没有可用的信号量时阻塞等待
		         mSemaphore.acquire();     
		         imageLoadTask.execute();
		        }     
		       } catch (InterruptedException e) {      
		        e.printStackTrace();     
		       }    
		      }   
		    }  
		  } 
		  int i = 0;  
		  /**
		   * * 从缓存中获取Bitmap对象 * * @param url * @return
		   */
		  public Bitmap getBitmapFromCache(String url) {
		    // Returns null when neither level has the url or its soft reference was cleared. A
		    // second-level hit is not moved back into the first level.
		    Bitmap bitmap;   
		    //先从一级缓存中获取     
		    bitmap = getFromFirstLevelCache(url);  
		    // 如果一级缓存中没有获取到，就从二级缓存中获取  
		    if (bitmap == null) {    
		      bitmap = getFromSecondLevelCache(url);   
		    }   
		    return bitmap;
		 }      
		  
		  private Bitmap getFromSecondLevelCache(String url) {   
			  Bitmap bitmap = null;   
			  //获取2引用数据
			  SoftReference<Bitmap> softReference = mSecondLevelCache.get(url);   
			  if (softReference != null) {     
				  bitmap = softReference.get(); 
				  // Dropping the cleared entry keeps the map from holding empty references, and
				  // the next lookup goes straight to a miss.
				  if (bitmap == null) {      
					  //引用对象的软引用可能被 GC 清除    
					  mSecondLevelCache.remove(url);    
				  }   
			  }   
			  return bitmap;  
		  }     
		  
		  private Bitmap getFromFirstLevelCache(String url) {   
			  Bitmap bitmap = null; 
			  // Locks the same object as addImage2Cache, since a LinkedHashMap in access order
			  // changes its links even on get.
			  synchronized (mFirstLevelCache) {
				  bitmap = mFirstLevelCache.get(url);   
				  //如果找到的话，把元素移到LinkedHashMap的最后面，从而保证在LRU算法中是最后被删除的      
				  if (bitmap != null) {     
					  mFirstLevelCache.remove(url);     
					  mFirstLevelCache.put(url, bitmap);   
				  }   
			  }   
			  return bitmap; 
		  }      
		  
		  //主函数：载入一个图片
		  //根据缓存的bitmap，组装一个图片任务来执行！    
		  //通过触发一个异步线程来实现方法的调用,或生成一个bitmap对象
		  public void loadImage(String url, ImageView holder){
			  //执行重置清除缓存的时间，目前为固定十秒后清除。
			  resetPurgeTimer();
			  // The view keeps the url it last asked for, so an older download can't overwrite it.
			  holder.setTag(url);
			  //先从缓中找图片
			  Bitmap bitmap = getBitmapFromCache(url);
			  // On a miss the view keeps whatever it showed before until the task finishes. On a
			  // hit the bitmap is set right away on the calling thread.
			  if (bitmap == null) {    
				  //任务构造器，会执行系列对象访问操作。
				  ImageLoadTask imageLoadTask = new ImageLoadTask(url, holder);   
				  //把任务放入到任务队列中，在后台会不断检查
				  //并把新加的任务拿去执行  
				  try {    
					  // put on an unbounded LinkedBlockingQueue does not block. The same url
					  // requested twice before it arrives queues two downloads.
					  mTasks.put(imageLoadTask);  
				  } catch (InterruptedException e) {    
					  e.printStackTrace();   
				  } 
			  } else{     
				  holder.setImageBitmap(bitmap);   
			  }
		  }  
		  
		  //把bitmap存入缓存
		  public void addImage2Cache(String url, Bitmap value) {   
			  // A null url or bitmap is ignored, so the cache never holds null values, which lets
			  // the getters treat null as a miss.
			  if(value == null || url == null){
				  return;
			  }
			  synchronized (mFirstLevelCache) {
				  mFirstLevelCache.put(url, value);    
			  }
		  } 
		  
		  /**
		   * Returns null on a non-200 status, a missing entity, undecodable data, an I/O error or an
		   * url that is no valid URI.
		   * A fresh client is opened and closed on every call.
		   */
		  public Bitmap loadImageFromInternet(String url) { 
			  //获取图片
			  Bitmap bitmap = null; 
			  //创建http访问，并设置访问时间和流缓冲区大小
			  AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
			  HttpParams httpParams = client.getParams();    
			  // The connect timeout is 3000 ms, while the 3000 on the next line is a socket buffer
			  // size in bytes, not a time.
			  HttpConnectionParams.setConnectionTimeout(httpParams, 3000);    
			  HttpConnectionParams.setSocketBufferSize(httpParams, 3000);   
			  InputStream is = null; 
			  HttpGet request = null;
			  try {
				  try {    
					  request = new HttpGet(url); 
					  System.out.println("lllllll"+url);
					  HttpResponse response = client.execute(request);
					  int stateCode = response.getStatusLine().getStatusCode();
					  if (stateCode != HttpStatus.SC_OK) {
						  System.out.println("url");
						  Log.d(TAG, "func [loadImage] stateCode=" + stateCode);
					  }else{
						  final HttpEntity entity = response.getEntity(); 
						  if (entity != null) {
							  try {
								  is = entity.getContent();
								  bitmap = BitmapFactory.decodeStream(is);
							  } finally {       
								  if (is != null) {         
									  is.close(); 
								  }       
								  entity.consumeContent();   
							  }
						  }    
					  } } catch (ClientProtocolException e) {
						  // request is non-null here, because a failing HttpGet constructor throws
						  // IllegalArgumentException, which goes to the last catch. abort drops
						  // the connection.
						  request.abort();    
						  e.printStackTrace();  
					  } catch (IOException e) {    
						  request.abort();    
						  e.printStackTrace();  
					  } catch (IllegalArgumentException e) {
						  // An url that is no valid URI, e.g. with a space, gives no bitmap.
						  e.printStackTrace();
					  }
				 } finally {  
					 // The client is closed on every path, including exceptions, since each call
					 // creates its own.
					 client.close();   }    
				 return bitmap;       
		  }
	 
}
