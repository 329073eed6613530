package cc.dorledex.major1.common.util;

/**
 * 这个类什么也没做(do nothing)
 */
public class Placeholder {
}
