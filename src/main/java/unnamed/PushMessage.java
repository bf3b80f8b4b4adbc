package unnamed;

/**
 * 推送消息，由带十六进制长度前缀的字符串解析而来
 */
public class PushMessage {

    /**
     * This default stays when the input ends before the read-flag field.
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

    private int level;

    /**
     * 消息主体
     */
    private String type;

    private int flags;

    /**
     * 标题
     */
    private String title;

    /**
     * 额外内容
     */
    private String extra;

    private int priority;

    private String detail;

    private int retryCount;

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
        PushMessage pm = new PushMessage();

        pm.setCategory(data.substring(0,1));
        pm.setSubCategory(data.substring(1,2));
        // Lengths are hex, so "0A" means ten characters. level stores the type length.
        int lenth = Integer.parseInt(data.substring(2, 4), 16);
        pm.setLevel(lenth);
        String t = data.substring(4, 4 + lenth);
        pm.setType(t);
        int offset = 4 + lenth;
        int titleNum = Integer.parseInt(data.substring(offset, offset + 2), 16);
        pm.setFlags(titleNum);
        offset = offset + 2;
        if(titleNum > 0) {
            pm.setTitle(data.substring(offset, offset + titleNum));
            offset += titleNum;
        }

        // Extra and read flag are read as a pair. If only one character remains, the second
        // substring throws.
        if(offset < data.length()) {
            pm.setExtra(data.substring(offset, offset + 1));
            offset ++;

            pm.setReadFlag(data.substring(offset, offset + 1));
            offset ++;
        }

        // Optional field: two hex digits giving the length, then the detail. priority stores that
        // length.
        if(offset < data.length()) {
            int p = Integer.parseInt(data.substring(offset, offset + 2), 16);
            pm.setPriority(p);
            offset = offset + 2;
            if(p > 0) {
                pm.setDetail(data.substring(offset, offset + p));
                offset += p;
            }
        }

        if(offset < data.length()) {
            int r = Integer.parseInt(data.substring(offset, offset + 2), 16);
            pm.setRetryCount(r);
            offset += 2;
            if(r > 0){
                // The timestamp text is decimal, and its length comes from the two hex digits
                // before it.
                pm.setTimestamp(Long.parseLong(data.substring(offset, offset + r)));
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

    public void setLevel(int level) {
        this.level = level;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
