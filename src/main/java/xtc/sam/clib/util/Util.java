package xtc.sam.clib.util;

import xtc.server.util.StrUtil;

/**
 * Text helpers of the monitoring client; they are those of {@link StrUtil}.
 */
public class Util extends StrUtil {
}
