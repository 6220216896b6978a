// Stand-in for the Kingdee Cosmic platform: the function permission items of a no-code form.
package kd.bos.nocode.utils;

public enum FuncPermItemEnum {
    view, input, edit, delete
}
