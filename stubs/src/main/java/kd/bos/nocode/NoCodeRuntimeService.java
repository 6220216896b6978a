// Stand-in for the Kingdee Cosmic platform: the no-code expression runtime (not served by this stand-in yet).
package kd.bos.nocode;

import kd.bos.nocode.express.NoCodeExpCtx;

public class NoCodeRuntimeService {
    public String checkExpression(NoCodeExpCtx ctx) {
        throw new UnsupportedOperationException("NoCodeRuntimeService.checkExpression is not served by this stand-in yet");
    }
}
