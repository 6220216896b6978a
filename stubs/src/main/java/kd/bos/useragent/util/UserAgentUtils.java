// Stand-in for the Kingdee Cosmic platform: reads the client's user agent.
package kd.bos.useragent.util;

public final class UserAgentUtils {
    private UserAgentUtils() {
    }

    public static UserAgent parseUserAgentString(String ua) {
        return new UserAgent(ua == null ? "" : ua);
    }

    public static class UserAgent {
        private final String ua;

        UserAgent(String ua) {
            this.ua = ua;
        }

        public OperatingSystem getOperatingSystem() {
            return new OperatingSystem(ua.matches(".*(Mobile|Android|iPhone|iPad).*"));
        }
    }

    public static class OperatingSystem {
        private final boolean mobile;

        OperatingSystem(boolean mobile) {
            this.mobile = mobile;
        }

        public boolean isMobileDevice() {
            return mobile;
        }
    }
}
