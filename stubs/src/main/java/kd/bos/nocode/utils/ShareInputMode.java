// Stand-in for the Kingdee Cosmic platform: how often a share link lets a visitor input.
package kd.bos.nocode.utils;

public enum ShareInputMode {
    ALWAYS, INPUT_EDIT, INPUT_ONCE
}
