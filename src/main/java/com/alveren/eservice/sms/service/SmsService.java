package com.alveren.eservice.sms.service;

/**
 * 短信接口
 *
 */
public interface SmsService {
	
	/**
	 * 
	 * @param mobile 手机号
	 * @param content 下行内容
	 */
	void sendSMS(String mobile,String content)throws Exception;
	
}
