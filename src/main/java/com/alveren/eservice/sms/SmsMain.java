/*
 * Sends one SMS from the command line, with args[0] as the mobile number and args[1] as the text,
 * through the SmsService bean from applicationContext.xml.
 */
package com.alveren.eservice.sms;

import com.alveren.eservice.sms.service.SmsService;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 发送一条短信: SmsMain 手机号 下行内容
 *
 */
public class SmsMain {

	public static void main(String[] args) throws Exception {
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml")) {
			context.getBean(SmsService.class).sendSMS(args[0], args[1]);
		}
	}
}
