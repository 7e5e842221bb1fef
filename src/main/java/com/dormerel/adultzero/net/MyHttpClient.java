/*
 * Standalone console harness that posts hand-built parameter maps to a server on localhost and
 * prints each raw reply. main runs one chosen test, testApp008, through a thread pool. Each
 * testAppNNN method targets the numbered action endpoint of the same number, and a different test
 * is chosen by changing the call in main. Each test returns the map it sent. Nothing here reads
 * device state: the base fields AID, VID, SID, PID and UDID are fixed literals, unlike in
 * LoadDataManager.
 */
package com.dormerel.adultzero.net;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// 测试自定义 HttpClient 的类
// 比如：主要是HttpClient的请求返回值的正确性
public class MyHttpClient {

	public static void main(String[] args) throws Exception {

		// A cached pool starts a thread for each task, so the loop bound sets how many requests
		// run at once.
		ExecutorService exec = Executors.newCachedThreadPool();

		// With a bound of 1 a single request is sent; raising it to 10 would send ten identical
		// requests concurrently.
		for (int i = 0; i < 1; i++) {
			exec.execute(new Runnable() {
				@Override
				public void run() {

					testApp008();

				}
			});
		}
		// shutdown accepts no new tasks but lets the submitted ones finish, after which the
		// program can exit.
		exec.shutdown();
	}

	// 用户注册
	public static Map<String, String> testApp001() {

		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("UID", "13000000000");
		paraMap.put("UPWD", "123456");
		paraMap.put("AID", "0001");
		paraMap.put("VID", "001");
		paraMap.put("SID", "123122322111");
		paraMap.put("PID", "321233");
		paraMap.put("UDID", "111111");

		// Endpoint App001 on a local server at port 8080.
		String postUrl = "http://127.0.0.1:8080/csliyu_cms/App001Action.action";

		// The reply is printed unparsed, so the output shows exactly what the server returned.
		String result = HttpXmlClient.post(postUrl, paraMap);
		System.out.println(result);
		// Returns the request map, not the reply.
		return paraMap;
	}

	// 用户登录
	public static Map<String, String> testApp002() {

		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("UID", "13000000000");
		paraMap.put("UPWD", "123456");
		paraMap.put("AID", "0001");
		paraMap.put("VID", "001");
		paraMap.put("SID", "123122322111");
		paraMap.put("PID", "321233");
		paraMap.put("UDID", "111111");

		String postUrl = "http://127.0.0.1:8080/csliyu_cms/App002Action.action";

		String result = HttpXmlClient.post(postUrl, paraMap);
		System.out.println(result);
		return paraMap;
	}

	// 完善个人信息
	public static Map<String, String> testApp003() {

		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("UID", "13000000000");
		// Every profile field except UID and USchool is sent as "0".
		paraMap.put("UPhoneNO", "0");
		paraMap.put("UEmail", "0");
		paraMap.put("UName", "0");
		paraMap.put("USchool", "山东");
		paraMap.put("ULocal", "0");
		paraMap.put("USEX", "0");
		paraMap.put("AID", "0001");
		paraMap.put("VID", "001");
		paraMap.put("SID", "123122322111");
		paraMap.put("PID", "321233");
		paraMap.put("UDID", "111111");

		String postUrl = "http://127.0.0.1:8080/csliyu_cms/App003Action.action";

		String result = HttpXmlClient.post(postUrl, paraMap);
		System.out.println(result);
		return paraMap;
	}

	// 修改密码
	public static Map<String, String> testApp004() {

		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("UID", "13000000000");
		paraMap.put("UPWD1", "123456");
		paraMap.put("UPWD2", "654321");
		paraMap.put("AID", "0001");
		paraMap.put("VID", "001");
		paraMap.put("SID", "123122322111");
		paraMap.put("PID", "321233");
		paraMap.put("UDID", "111111");

		String postUrl = "http://127.0.0.1:8080/csliyu_cms/App004Action.action";

		String result = HttpXmlClient.post(postUrl, paraMap);
		System.out.println(result);
		return paraMap;
	}

	// 用户充值积分
	public static Map<String, String> testApp005() {

		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("UID", "13000000000");
		paraMap.put("UAmt", "1");
		paraMap.put("UpayNo", "0000001");
		// Differs from testApp006 only in Uchannel "01" versus "1" and in the endpoint.
		paraMap.put("Uchannel", "01");
		paraMap.put("UIntegarl", "50");
		paraMap.put("UAccno", "tester@mail.example");
		paraMap.put("AID", "0001");
		paraMap.put("VID", "001");
		paraMap.put("SID", "123122322111");
		paraMap.put("PID", "321233");
		paraMap.put("UDID", "111111");

		String postUrl = "http://127.0.0.1:8080/csliyu_cms/App005Action.action";

		String result = HttpXmlClient.post(postUrl, paraMap);
		System.out.println(result);
		return paraMap;
	}

	/**
	 * Posts the same fields as testApp005 to App006Action, with Uchannel "1".
	 */
	public static Map<String, String> testApp006() {

		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("UID", "13000000000");
		paraMap.put("UAmt", "1");
		paraMap.put("UpayNo", "0000001");
		paraMap.put("Uchannel", "1");
		paraMap.put("UIntegarl", "50");
		paraMap.put("UAccno", "tester@mail.example");
		paraMap.put("AID", "0001");
		paraMap.put("VID", "001");
		paraMap.put("SID", "123122322111");
		paraMap.put("PID", "321233");
		paraMap.put("UDID", "111111");

		String postUrl = "http://127.0.0.1:8080/csliyu_cms/App006Action.action";

		String result = HttpXmlClient.post(postUrl, paraMap);
		System.out.println(result);
		return paraMap;
	}

	/**
	 * Sends the same field set as LoadDataManager.getSpendPointBean, but with Uchannel "0" and
	 * fixed base fields.
	 */
	public static Map<String, String> testApp008() {

		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("UID", "13000000000");
		// The channel value here is "0", where getSpendPointBean always sends "1".
		paraMap.put("Uchannel", "0");
		paraMap.put("UIntegarl", "50");
		paraMap.put("AID", "0001");
		paraMap.put("VID", "001");
		paraMap.put("SID", "123122322111");
		paraMap.put("PID", "321233");
		paraMap.put("UDID", "111111");

		String postUrl = "http://127.0.0.1:8080/csliyu_cms/App008Action.action";

		String result = HttpXmlClient.post(postUrl, paraMap);
		System.out.println(result);
		return paraMap;
	}
}
