/*
 * Groups the merchant ID, API key and platform application ID as shared string constants for
 * payment code.
 */
package com.zalderia.ezj.wxpay;

public class Constants {
    
    // 商户PartnerID
    public static final String MCH_ID = "YOUR_MCH_ID";
    
    // 密钥
    public static final String API_KEY = "YOUR_API_KEY";
    
    // 微信开发平台应用id
    public static final String APP_ID = "YOUR_APP_ID";
    
}
