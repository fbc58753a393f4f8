package ai.levo.bootstrap.dispatch;

import ai.levo.bootstrap.utils.HTTPRegexMatcher;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * Recognises HEAD requests on the health-check paths listed in capture.headProbePaths.
 */
public class HttpProbeFilter {
    private static volatile HttpProbeFilter current = new HttpProbeFilter("");

    private final String spec;
    private final Set<String> paths = new HashSet<>();

    private HttpProbeFilter(String spec) {
        this.spec = spec;
        for (String path : spec.split(",")) {
            if (!path.trim().isEmpty()) paths.add(path.trim());
        }
    }

    /** The filter for the present value of capture.headProbePaths, rebuilt only when it changes. */
    public static HttpProbeFilter current() {
        String spec = System.getProperty("capture.headProbePaths", "");
        HttpProbeFilter filter = current;
        if (!filter.spec.equals(spec)) current = filter = new HttpProbeFilter(spec);
        return filter;
    }

    public boolean isActive() {
        return !paths.isEmpty();
    }

    public boolean matches(byte[] b, int off, int len) {
        Matcher line = HTTPRegexMatcher.requestLine(b, off, len);
        return line != null && line.group(1).equals("HEAD") && paths.contains(line.group(2).split("\\?", 2)[0]);
    }
}
