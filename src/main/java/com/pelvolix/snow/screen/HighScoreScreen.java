package com.pelvolix.snow.screen;

/**
 *
 * 高分界面
 * 
 */
public class HighScoreScreen {


}
