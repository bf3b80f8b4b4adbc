/*
 * Builds the strings shown for a push message. parseDetails splits the body of subcategory 1 and 2
 * messages on ":" into header, date, action and content. buildTypeLabel and buildBody then read
 * those fields, so they must run after it, as the constructor does. buildBody also sets detail,
 * and label for subcategory 1. Two formatters turn a 12-digit yyyyMMddHHmm value into display
 * text.
 */
package unnamed;

public class MessageDisplay {
	
	private String header;
	public String date;
	public String action;
	public String content;
	public String label;
	public String body;
	public String detail;
	private String typeLabel;
	
	 
	public MessageDisplay(PushMessage msg, String city) {
		parseDetails(msg.getBody(), msg.getSubCategory());
		typeLabel = buildTypeLabel(msg.getSubCategory(), msg.getReadFlag());
		body = buildBody(msg, city);
	}

	/**
	 * 构造摘要信息
	 */
	private String buildBody(PushMessage msg, String city) {
		// For subcategories 1 and 2 the summary is the header plus a location, with a fixed
		// "unknown" text when city is blank. If parsing left the header null, StringBuilder
		// appends "null". Subcategories 3 and 4 use the message body and take their detail from
		// the title. Anything else gives "".
		String subcate = msg.getSubCategory();
		if("1".equals(subcate)){
			StringBuilder sb = new StringBuilder();
			if(StringUtil.isBlank(city)) {
				sb.append(header).append("  地点：").append("未知");
			}else {
				sb.append(header).append("  地点：").append(city);
			}
			
			// Subcategory 1 is labelled as a login when the read flag is "N", and as a remote
			// login for any other value, including the default "Y".
			if("N".equals(msg.getReadFlag())) { //登陆
				detail =  header +  " 登录" + action ;
				label = "登录";
			}else{ //异地登陆
				detail =  header +  " 异地登录" + action ;
				label = "异地登录";
			}
			return sb.toString();
		}else if("2".equals(subcate)) {
			StringBuilder sb = new StringBuilder();
			if(StringUtil.isBlank(city)) {
				sb.append(header).append("  地点：").append("未知");
			}else {
				sb.append(header).append("  地点：").append(city);
			}
			
			detail = header + " " + action;
			
			return sb.toString();
		}else if("4".equals(subcate) || "3".equals(subcate)) {
			detail = msg.getTitle();
			return msg.getBody();
		}
		
		return "";
		
	}
	/**
	 * 时间的格式化
	 */
	public String formatDate(String time) {
		// Twelve digits starting with 2 become yyyy-MM-dd HH:mm, with a trailing space. Any other
		// text, or null, is returned unchanged.
		if(time != null && time.matches("2[0-9]{3}(0[1-9]|1[0-2])(0[1-9]|[1,2][0-9]|[3][0,1])([0-1][0-9]|[2][0-3])[0-5][0-9]")){
		// Characters 0-3 are the year, 4-5 the month, 6-7 the day, 8-9 the hour and 10-11 the
		// minute.
		StringBuilder sb = new StringBuilder(time.substring(0, 4));
		sb.append("-").append(time.substring(4, 6)).append("-").append(
				time.substring(6, 8)).append(" ").append(time.substring(8, 10))
				.append(":").append(time.substring(10, 12)).append(" ");
		return sb.toString();
		}
		return time;
	}
	
	/**
	 * 获得类型表述
	 */
	private String buildTypeLabel(String subcate, String readFlag) {
		if("1".equals(subcate)) { //登陆安全通知
			// If action was never set, string concatenation appends "null".
			String a = "N".equals(readFlag) ? "登录" : "异地登录";	
			a += action;
			return a;
		}else if("2".equals(subcate)) {//安全知识
			return "安全信息";
		}else if("4".equals(subcate)) {//游戏公告
			return "游戏公告";
		}else if("3".equals(subcate)) {//系统公告
			return "系统消息";
		}else {
			return "";
		}
		  
	}

	/**
	 * 解析消息数据
	 */
	private void parseDetails(String data, String subcate) {
		if("1".equals(subcate)) { //登陆安全
			// Exactly four colon-separated parts are required; a body with a colon inside its
			// content gives more parts, which leaves every field null.
			String[] parts = data.split(":");
			if(parts.length == 4) {
				header = parts[0];
				date = parts[1];
				action = describeGameName(parts[2]);
				content = parts[3];
			}
		}else if("2".equals(subcate)){//安全知识
			String[] parts = data.split(":");
			if(parts.length == 4) {
				header = parts[0];
				date = parts[1];
				action = describeAction(parts[2]);
				content = parts[3];
			}
		}else if("4".equals(subcate)) {//游戏公告
			return;
		}else if("3".equals(subcate)) {//系统公告
			return;
		}
	}
	/**
	 *  理解行为
	 */
	private String describeAction(String opt) {
		// Codes A to P name a specific account-security change. Null, empty or any other code
		// falls back to a generic security-notice text.
		if(opt == null || "".equals(opt) ) {
			return "安全通知";
		}else if("A".equals(opt)) {
			return  "补填实名信息";
		}else if("B".equals(opt)){
			return  "补填密保问题";
		}else if("C".equals(opt)) {
			return  "补填认证邮箱";
		}else if("D".equals(opt)) {
			return "补填认证手机";
		}else if("E".equals(opt)) {
			return  "修改密码";
		}else if("F".equals(opt)){
			return  "修改密保问题";
		}else if("G".equals(opt)) {
			return  "修改认证邮箱";
		}else if("H".equals(opt)) {
			return  "修改认证手机";
		}else if("I".equals(opt)){
			return  "绑定密保卡";
		}else if("J".equals(opt)) {
			return  "绑定电话密保";
		}else if("K".equals(opt)) {
			return  "绑定贴身密保";
		}else if("L".equals(opt)) {
			return  "解绑密保卡";
		}else if("M".equals(opt)){
			return  "解绑电话密保";
		}else if("N".equals(opt)) {
			return  "解绑贴身密保";
		}else if("O".equals(opt)) {
			return "解绑IP";
		}else if("P".equals(opt)) {
			return "解绑Mac";
		}else {
			return  "安全通知";
		}
	}
	/**
	 * 理解游戏名称
	 */
	private String describeGameName(String s) {
		
		try{
			// Numeric ids 0 and 2 have fixed names and other numbers give a generic game name. A
			// non-numeric value starting with "Z" gives its remaining text plus "。", so "ZAbc"
			// yields "Abc。"; single-character and other values give the generic name.
			int gameId = Integer.parseInt(s);
		 switch(gameId) {
		 case 0:
			 return " Web云途安全中心";
		 case 2:
			 return "《刀剑英雄》";
		 default:
			 if(s.length()>1 && s.substring(0,1).equals("Z")){
				 return "《"+s.substring(1, s.length())+"》。";
			 }
			 return " 云途游戏";
		 }
		}catch(NumberFormatException e) {
		 return s.length()>1 && s.substring(0,1).equals("Z")? s.substring(1, s.length())+"。": " 云途游戏";
		}
		
	}
	/**
	 * 获取信息头部
	 */
public String getHeader() {
	return header;
}
/**
 * 获取时间信息
 */
public String getFormattedDate() {
	// Same pattern as formatDate, but the year and the trailing space are dropped, giving MM-dd
	// HH:mm. A notice has no date, and gets null.
	if(date != null && date.matches("2[0-9]{3}(0[1-9]|1[0-2])(0[1-9]|[1,2][0-9]|[3][0,1])([0-1][0-9]|[2][0-3])[0-5][0-9]")){
		StringBuilder sb = new StringBuilder(date.substring(4, 6));
		sb.append("-").append(date.substring(6, 8)).append(" ").append(date.substring(8, 10))
				.append(":").append(date.substring(10, 12));
		return sb.toString();
		}
	return date;
}
/**
 * 获取行为表述（针对安全通知）
 */
public String getAction() {
	return action;
}
/**
 * 获取内容
 */
public String getContent() {
	return content;
}
/**
 * 获取消息面板描述
 */
public String getBody() {
	return body;
}
/**
 * 获取详细信息
 */
public String getDetail() {
	return detail;
}

}
