package com.eltevel.imagebrowser.style.progress;

/**
 * Description: 饼状进度指示器，与 ProgressIndicator 共用同一个圆形进度条
 */
public class ProgressPieIndicator extends ProgressIndicator {
}
