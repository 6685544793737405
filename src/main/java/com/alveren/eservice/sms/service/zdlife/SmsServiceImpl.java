/*
 * Sends one SMS by building an XML request and posting it over HTTP to a configured endpoint.
 * sendSMS reads the account and host from the injected properties, turns the user name and
 * password into MD5 hex strings and puts them in the query string. It then asks getSMS for the
 * document, which the two mergeElements overloads assemble into a Messages root holding PublicInfo
 * and Message. The document is written as GB2312 to the connection's output before the response is
 * read, and the reply text is printed.
 */
package com.alveren.eservice.sms.service.zdlife;

import com.alveren.eservice.sms.service.SmsService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import javax.annotation.Resource;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.dom4j.tree.BaseElement;
import org.springframework.stereotype.Service;

@Service
public class SmsServiceImpl implements SmsService {
	
	/**
	 * Injected by Spring; supplies the eservice.sms.username, eservice.sms.password and
	 * eservice.sms.url keys read in sendSMS.
	 */
	@Resource
	private Properties ebizProperties;
	
	/**
	 * XML格式/root标签
	 */
	private static final String MESSAGES = "Messages";
	
	/**
	 * XML格式/公共信息
	 */
	private static final String PUBLICINFO = "PublicInfo";
	/**
	 * XML格式/系统编码
	 */
	private static final String SYSTEMCODE = "SystemCode";
	/**
	 * XML格式/服务编码	
	 */
	private static final String SERVICECODE = "ServiceCode";

	/**
	 * XML格式/消息
	 */
	private static final String MESSAGE = "Message";
	/**
	 * XML格式/唯一编码
	 */
	private static final String MESSAGEID = "MessageId";
	/**
	 * XML格式/接收号码
	 */
	private static final String MOBILENUMS = "MobileNums";
	/**
	 * XML格式/子接收号码
	 */
	private static final String MOBILENUM = "MobileNum";
	/**
	 * XML格式/短信主题
	 */
	private static final String MESSTOPIC = "MessTopic";
	/**
	 * XML格式/短信内容
	 */
	private static final String SENDDATA = "SendData";
	/**
	 * XML格式/短信类型
	 */
	private static final String DATATYPE = "DataType";
	/**
	 * XML格式/发送方式
	 */
	private static final String SENDWAY = "SendWay";
	/**
	 * XML格式/发送日期
	 */
	private static final String FIXEDDATE = "FixedDate";
	/**
	 * XML格式/发送时间
	 */
	private static final String FIXEDTIME = "FixedTime";
	/**
	 * XML格式/国家码
	 */
	private static final String UNITCODE = "UnitCode";
	
	/**
	 * XML格式/处理顺序
	 */
	private static final String DEALORDER = "DealOrder";
	
	/**
	 * XML格式/扩展
	 */
	private static final String ANSWERMATCH = "AnswerMatch";
	 
	public void sendSMS(String mobile,String content) throws Exception{
		String userName=ebizProperties.getProperty("eservice.sms.username");
		String password=ebizProperties.getProperty("eservice.sms.password");
		
		// Each credential goes out as the lowercase-free-of-separators hex of its MD5 digest,
		// taken from bytes in the platform default charset; a missing property yields null here
		// and getBytes throws NullPointerException.
		userName = DataCoverter.byteArrayToHexString(DataCoverter
				.encodeByMD5(userName.getBytes()));
		password = DataCoverter.byteArrayToHexString(DataCoverter
				.encodeByMD5(password.getBytes()));
		
		// The url property is used as host (and optional port or path prefix) only, since the
		// scheme and the fixed script path are added around it.
		String smsUrl=new StringBuilder("http://").append(ebizProperties.getProperty("eservice.sms.url")).append("/sms/interface/SysSendMsg.jsp?userName=").append(userName).append("&password=").append(password).toString();
		
		URL jspUrl = new URL(smsUrl);
		URLConnection uc = jspUrl.openConnection();
		// Output must be enabled before getOutputStream at 139, and with an HTTP URL this makes
		// the request a POST carrying the XML body.
		uc.setDoOutput(true);
		uc.setDoInput(true);
		
		uc.setRequestProperty("content-type", "text/html");
		uc.setRequestProperty("User-Agent",
				"Mozilla/5.0 (Windows; U; Windows NT 6.1; zh-CN; rv:1.9.2.10) Gecko/20100914 Firefox/3.6.10");
		OutputStream os = uc.getOutputStream();
		int length = 0;
		String ls = "";
		byte[] buffer = new byte[4096];

		// <!-- 初始化短信内容 -->
		Document doc = getSMS(mobile, content);

		// <!-- 写xml到流 -->
		OutputFormat format = new OutputFormat();
		// The writer both declares and encodes GB2312, and the reply is decoded with the same
		// charset further down.
		format.setEncoding("GB2312");
		ByteArrayOutputStream docByteArrayOutputStream = new ByteArrayOutputStream();
		XMLWriter xmlWriter = new XMLWriter(docByteArrayOutputStream, format);
		xmlWriter.write(doc);

		// <!-- 发送xml到短信中心 -->
		byte[] docBytes = docByteArrayOutputStream.toByteArray();
		// The whole body is written and flushed before getInputStream, because the request is only
		// completed once the response is asked for.
		os.write(docBytes);
		os.flush();

		InputStream in = null;
		try {
			in = uc.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			// Copies the reply in 4096-byte chunks until read returns -1, so a reply of any size
			// is gathered before decoding.
			while ((length = in.read(buffer)) != -1) {
				response.write(buffer, 0, length);
			}

			// 去掉响应中的xml声明部分
			ls = response.toString("GB2312").replaceFirst("^<\\?xml.*?\\?>", "");
			System.out.println(ls);
		} catch (IOException e1) {
			// Read failures propagate unchanged; the finally block still closes the input, if
			// opened, and the output stream.
			throw e1;
		} finally {
			if (in != null) {
				in.close();
			}
			os.close();
		}
	}

	/**
	 * Builds a fixed-shape document for one recipient: PublicInfo with SystemCode and ServiceCode,
	 * then Message with eleven children in a set order, where FixedDate and FixedTime stay empty
	 * and the other fields get constant values.
	 */
	private Document getSMS(String phoneNum, String smsContent) {

		Element ePublicInfo = new BaseElement(PUBLICINFO);
		Element eSystemCode = new BaseElement(SYSTEMCODE);
		Element eServiceCode = new BaseElement(SERVICECODE);

		Element eMessage = new BaseElement(MESSAGE);
		Element eMessageId = new BaseElement(MESSAGEID);
		Element eMobileNums = new BaseElement(MOBILENUMS);
		Element eMESSTOPIC = new BaseElement(MESSTOPIC);
		Element eSendData = new BaseElement(SENDDATA);

		Element eDataType = new BaseElement(DATATYPE);
		Element eSendWay = new BaseElement(SENDWAY);
		Element eFixedDate = new BaseElement(FIXEDDATE);
		Element eFixedTime = new BaseElement(FIXEDTIME);
		Element eUnitCode = new BaseElement(UNITCODE);

		Element eDealOrder = new BaseElement(DEALORDER);
		Element eAnswerMatch = new BaseElement(ANSWERMATCH);

		// 设置公共属性
		eSystemCode.addText("EC");
		eServiceCode.addText("SMS1000001");
		Element[] subPublicInfo = { eSystemCode, eServiceCode };
		// Resolves to the Element-first overload, so the two codes become children of PublicInfo
		// in array order.
		mergeElements(ePublicInfo, subPublicInfo);
		subPublicInfo = null;

		// 设置发送信息
		eMessageId.addText("000000003");
		Element eMobileNum = new BaseElement(MOBILENUM);
		eMobileNum.addText(phoneNum);
		eMobileNums.add(eMobileNum);
		eMESSTOPIC.addText("示例公司");
		eSendData.addText(smsContent);
		eDataType.addText("1");
		eSendWay.addText("0");
		eUnitCode.addText("86");
		eDealOrder.addText("0");
		eAnswerMatch.addText("0");

		Element[] subeMessage = { eMessageId, eMobileNums, eMESSTOPIC,
				eSendData, eDataType, eSendWay, eFixedDate, eFixedTime,
				eUnitCode, eDealOrder, eAnswerMatch };
		mergeElements(eMessage, subeMessage);

		// 设置整个doc
		Element[] subeMessages = { ePublicInfo, eMessage };
		// Passing a String picks the overload that creates the Document with a Messages root.
		return mergeElements(MESSAGES, subeMessages);

	}

	/**
	 * Appends each child in the given order and returns the same parent, so callers can chain or
	 * ignore the result.
	 */
	private Element mergeElements(Element element, Element... elements) {
		for (Element e : elements) {
			element.add(e);
		}
		return element;
	}

	/**
	 * Wraps the children under a new root element and attaches it as the document root.
	 */
	private Document mergeElements(String root, Element[] elements) {
		Document doc = DocumentHelper.createDocument();
		Element rootElement = new BaseElement(root);
		mergeElements(rootElement, elements);
		doc.add(rootElement);
		return doc;
	}
}
