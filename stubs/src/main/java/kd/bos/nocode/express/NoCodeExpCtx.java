// Stand-in for the Kingdee Cosmic platform: what an expression check needs: the expression and the variables' values.
package kd.bos.nocode.express;

public abstract class NoCodeExpCtx {
    public abstract String getExpression();

    public Object getVarValue(String key) {
        return null;
    }
}
