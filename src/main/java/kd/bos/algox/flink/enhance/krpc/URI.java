package kd.bos.algox.flink.enhance.krpc;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URI {
    // krpc://algoxdata@127.0.0.1:xxxx/xxx/xx/xxxxx
    private final static Pattern URI_PATTERN =
            Pattern.compile("^(.+)://(\\w+@)?(.+):(-?\\d+)(/.+)");

    private final String schema;
    private final String user;
    private final String host;
    private final int port;
    private final String path;
    private final String endpoint;
    private final String address;

    private URI(String schema, String user, String host, int port, String path, String address) {
        this.schema = schema;
        this.user = user;
        this.host = host;
        this.port = port;
        this.path = path;
        this.endpoint = parseEndpointFromPath(path);
        this.address = address;
    }

    public static URI parseURI(String address) {
        Matcher matcher = URI_PATTERN.matcher(address);

        if(matcher.find()) {
            final String schema = matcher.group(1);
            String user = matcher.group(2);
            if(user != null) {
                user = user.substring(0, user.length() - 1);
            }
            final String host = matcher.group(3);
            // Digits beyond the int range throw NumberFormatException instead of returning null.
            final int port = Integer.parseInt(matcher.group(4));
            final String path = matcher.group(5);

            return new URI(schema, user, host, port, path, address);
        } else {
            return null;
        }
    }

    private String parseEndpointFromPath(String path) {
        // For example, "/a/b/ep" gives "ep".
        return path.substring(path.lastIndexOf("/") + 1);
    }

    public String getSchema() {
        return schema;
    }

    public String getUser() {
        return user;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getPath() {
        return path;
    }

    public String getAddress() {
        return address;
    }
}
