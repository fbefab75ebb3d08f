package app.util2;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

import core.AppContext;

public class StringUtils {
    /**
     * Accepts host names or dotted IPv4, ignoring case, with optional http/https, port and path.
     * Each IPv4 part is any 1–3 digits.
     */
    private static final Pattern URL_PATTERN = Pattern.compile(
            "^((https|http)?://)?(([0-9]{1,3}\\.){3}[0-9]{1,3}|([0-9a-z_!~*'()-]+\\.)*([0-9a-z][0-9a-z-]{0,61})?[0-9a-z]\\.[a-z]{2,6})(:[0-9]{1,5})?((/?)|(/[0-9a-z_!~*'().;?:@&=+$,%#-]+)+/?)$",
            Pattern.CASE_INSENSITIVE);//常规匹配可以为url地址，和ip地址，带不带协议都行
    /**
     * The last domain label must be letters only, at least two of them.
     */
    public static final Pattern EMAIL_PATTERN = Pattern.compile("^[_a-zA-Z0-9\\-']+(\\.[_a-zA-Z0-9\\-']+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*(\\.[a-zA-Z]{2,})$");

    /**
     * 发生空对象，返回空字符串
     *
     * @param str 字符串
     * @return string str or str is null or empty, return empty string
     */
    public static String blankToEmpty(String str) {
        return isBlank(str) ? "" : str;
    }


    private static String getServerHost() {
        String serverHost = AppContext.getServerConfig().getServerUrl();
        int index = serverHost.indexOf("://");
        if (index < 0) {
            return serverHost;
        }
        return serverHost.substring(index + 3);
    }

    /**
     * get Username From Email
     *
     * @param email
     * @return String
     */
    public static String getUsernameFromEmail(String email) {
        // Needs exactly one "@". "a@b@c" and "a@" both return "".
        if (!TextUtils.isEmpty(email)) {
            String[] sp = email.split("@");
            if (sp != null && sp.length == 2) {
                return sp[0];
            }
        }
        return "";
    }


    /**
     * 提取文件名
     *
     * @param filePath 文件全路径
     * @return
     */
    public static String getFileName(String filePath) {
        if (filePath == null)
            return null;

        // With no slash the index is -1 and the whole path is returned. "dir/" returns "".
        int index = lastSlashIndex(filePath);
        return filePath.substring(index + 1);
    }


    /**
     * 根据字节数组的字符集解码
     *
     * @param bytes   字节数组
     * @param offset  字节的偏移距离
     * @param length  解析的字节长度
     * @param charset 字符集
     * @return 返回解析后的字符串
     */
    public static String decodeBytes(byte[] bytes, int offset, int length, String charset) {
        if (bytes == null)
            throw new IllegalArgumentException("Parameter may not be null");
        if (charset == null || charset.isEmpty())
            throw new IllegalArgumentException("charset may not be null or empty");
        try {
            return new String(bytes, offset, length, charset);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name falls back to the platform default charset.
            return new String(bytes, offset, length);
        }
    }


    /**
     * 返回最后一个斜杠"/"的位置
     *
     * @param filePath string
     * @return filePath is null return -1;
     */
    public static int lastSlashIndex(String filePath) {
        if (filePath == null)
            return -1;
        return filePath.lastIndexOf("/");
    }

    /**
     * String str is null or is empty
     *
     * @param str
     * @return true of false
     */
    public static boolean isBlank(String str) {
        // A string of only whitespace counts as blank.
        return (str == null || str.trim().length() == 0);
    }

    private static boolean isViewUrl(String url) {
        // The link is the server host, an optional single path segment, then /#view, /#/view or
        // /v, then 50–60 alphanumerics at the end.
        String viewLinkPattern = "^((https|http)://)?" + getServerHost() + "(/[a-zA-Z0-9]*)?(/#view|/#/view|/v)/[a-zA-Z0-9]{50,60}$";
        return Pattern.compile(viewLinkPattern).matcher(url).matches();
    }

    /**
     * url must not be null, because Pattern.matcher throws on null.
     */
    public static boolean isUrl(String url) {
        return URL_PATTERN.matcher(url).matches();
    }

    private static boolean isMeetingUrl(String url) {
        String instance = getServerHost();
        // A meeting link is a 9–15 digit id, a #meet path with a 23–40 character id, or any room
        // path.
        String meetIdRegex = "^((https|http)://)?" + instance + "/\\d{9,15}$";
        String meetPathRegex = "^((https|http)://)?" + instance + "(/[a-zA-Z0-9]*)?(/#meet|/#/meet)/[a-zA-Z0-9]{23,40}$";
        String roomPathRegex = "^((https|http)://)?" + instance + "(/[a-zA-Z0-9]*)?(/#room|/#/room|/room)/.*";
        Pattern meetIdPattern = Pattern.compile(meetIdRegex);
        Pattern meetPathPattern = Pattern.compile(meetPathRegex);
        Pattern roomPathPattern = Pattern.compile(roomPathRegex);
        return meetIdPattern.matcher(url).matches() || meetPathPattern.matcher(url).matches() || roomPathPattern.matcher(url).matches();
    }

    /**
     * email addres
     *
     * @param email email
     * @return email is true or false
     */
    public static boolean isEmail(String email) {
        if (isBlank(email)) {
            return false;
        }
        return EMAIL_PATTERN.matcher(email).matches();
    }

    /**
     * check if url is external url.
     *
     * @param url: url to check.
     * @return true/false: if input url is external url (not a view or meeting link of the server)
     */
    public static boolean isExternalUrl(String url) {
        // Email-shaped input is excluded explicitly, on top of the server view and meeting links.
        return isUrl(url) && !isEmail(url) && !isViewUrl(url) && !isMeetingUrl(url);
    }
}
