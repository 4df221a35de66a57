/*
 * Static hit tests used by the game screens. The circle-to-circle and circle-to-point tests
 * compare squared distances with squared widths, so no square root is needed. pointInRectangle
 * checks the rectangle bounds inclusively.
 */
package com.pelvolix.snow.common;

import com.badlogic.gdx.math.Rectangle;

public class OverlapTester {
	
	/**
	 * Example: widths 14 and 14 with centres 20 apart give 28² = 784 > 400, so the two overlap.
	 */
	public static boolean overlaped(GameObject oj1, GameObject oj2){
		//如果两个游戏对象的距离 小于两者宽度之和
		return (oj1.width + oj2.width)*(oj1.width+oj2.width) > (oj1.px - oj2.px)*(oj1.px - oj2.px) + (oj1.py - oj2.py)*(oj1.py - oj2.py);
	}

	public static boolean overlapTouched(GameObject oj1, float x, float y){
		//如果游戏对象和触点之间的距离 小于游戏对象的宽度 
		return oj1.width * oj1.width > (oj1.px - x)* (oj1.px -x )+ (oj1.py - y)  * (oj1.py - y);
	}
	
	public static boolean pointInRectangle ( Rectangle r, float x , float y){
		//Rectangle：矩形类；x、y矩形左下角坐标，width、height矩形的宽高
		//x《x+width   y《y+height
		return r.x <= x && r.x + r.width >= x && r.y <= y && r.y + r.height >= y;
	}
}
