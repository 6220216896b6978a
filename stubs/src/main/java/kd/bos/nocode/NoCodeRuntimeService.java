// Stand-in for the Kingdee Cosmic platform: checks a no-code expression (variables already replaced by sample values).
package kd.bos.nocode;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.nocode.express.NoCodeExpCtx;

public class NoCodeRuntimeService {
    private static final Pattern CALL = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)\\s*\\(");

    /** Null when the expression is well formed: quotes closed, brackets balanced, only seeded functions called. */
    public String checkExpression(NoCodeExpCtx ctx) {
        String exp = ctx.getExpression() == null ? "" : ctx.getExpression();
        String bare = exp.replaceAll("\"([^\"\\\\]|\\\\.)*\"", "\"\"");
        if (bare.indexOf('"') >= 0) {
            return "公式错误：引号不匹配";
        }
        int depth = 0;
        for (char c : bare.toCharArray()) {
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (depth < 0) {
                break;
            }
        }
        if (depth != 0) {
            return "公式错误：括号不匹配";
        }
        Set<String> funcs = FunctionTypes.get().getFunctionTypes().stream().map(FunctionType::getId).map(String::toUpperCase)
                .collect(Collectors.toSet());
        Matcher m = CALL.matcher(bare);
        while (m.find()) {
            if (!funcs.contains(m.group(1).toUpperCase())) {
                return "公式错误：未知函数" + m.group(1);
            }
        }
        return null;
    }
}
