/*
 * Parses a pushed message string into its fields. The layout is: one character of category, one of
 * subcategory, then two hex digits of length followed by the body, then two hex digits of length
 * followed by the title. Optional trailing parts follow: an extra character with a read-flag
 * character, two hex digits of length with the detail, and two hex digits of length with a decimal
 * timestamp. Each optional part is read only while characters remain after the previous one.
 */
package unnamed;

/**
 * 推送消息，由带十六进制长度前缀的字符串解析而来
 */
public class PushMessage {

    /**
     * Stays "Y" when the message carries no read flag; MessageDisplay and MessageAdapter both
     * branch on this value.
     */
    private String readFlag = "Y";

    /**
     * 消息分类
     */
    private String category;

    /**
     *  消息子分类
     */
    private String subCategory;

    private int bodyLength;

    /**
     * 消息主体
     */
    private String body;

    private int titleLength;

    /**
     * 标题
     */
    private String title;

    /**
     * 额外内容
     */
    private String extra;

    private int detailLength;

    private String detail;

    private int timestampLength;

    /**
     * 发生时间戳
     */
    private long timestamp;

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getReadFlag() {
        return readFlag;
    }

    public void setReadFlag(String readFlag) {
        this.readFlag = readFlag;
    }

    /**
     * 对于数据进行解析操作
     */
    public PushMessage parse(String data) {
        // parse leaves this instance untouched and fills a new one, so it can be called on any
        // instance. For "1203abc00xY": category "1", subcategory "2", body "abc", offset 7, title
        // length 0, offset 9, extra "x", read flag "Y", offset 11, and parsing stops.
        PushMessage pm = new PushMessage();

        pm.setCategory(data.substring(0,1));
        pm.setSubCategory(data.substring(1,2));
        // Lengths are hex, so "0A" means ten characters.
        int bodyLength = Integer.parseInt(data.substring(2, 4), 16);
        pm.setBodyLength(bodyLength);
        pm.setBody(data.substring(4, 4 + bodyLength));
        int offset = 4 + bodyLength;
        int titleLength = Integer.parseInt(data.substring(offset, offset + 2), 16);
        pm.setTitleLength(titleLength);
        offset = offset + 2;
        // A zero title length leaves title null.
        if(titleLength > 0) {
            pm.setTitle(data.substring(offset, offset + titleLength));
            offset += titleLength;
        }

        // Two characters are read here, so a string with just one character left after the title
        // throws StringIndexOutOfBoundsException.
        if(offset < data.length()) {
            pm.setExtra(data.substring(offset, offset + 1));
            offset ++;

            pm.setReadFlag(data.substring(offset, offset + 1));
            offset ++;
        }

        // Optional field: two hex digits giving the length, then the detail.
        if(offset < data.length()) {
            int detailLength = Integer.parseInt(data.substring(offset, offset + 2), 16);
            pm.setDetailLength(detailLength);
            offset = offset + 2;
            if(detailLength > 0) {
                pm.setDetail(data.substring(offset, offset + detailLength));
                offset += detailLength;
            }
        }

        if(offset < data.length()) {
            int timestampLength = Integer.parseInt(data.substring(offset, offset + 2), 16);
            pm.setTimestampLength(timestampLength);
            offset += 2;
            if(timestampLength > 0){
                // The length is hex, but the timestamp digits are parsed as a decimal long.
                pm.setTimestamp(Long.parseLong(data.substring(offset, offset + timestampLength)));
            }
        }

        return pm;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    public void setBodyLength(int bodyLength) {
        this.bodyLength = bodyLength;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getTitleLength() {
        return titleLength;
    }

    public void setTitleLength(int titleLength) {
        this.titleLength = titleLength;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getDetailLength() {
        return detailLength;
    }

    public void setDetailLength(int detailLength) {
        this.detailLength = detailLength;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setTimestampLength(int timestampLength) {
        this.timestampLength = timestampLength;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
