// Stand-in for the Kingdee Cosmic platform: an expression with the values of its variables.
package kd.bos.nocode.express;

public interface NoCodeExpCtx {
    String getExpression();
}
