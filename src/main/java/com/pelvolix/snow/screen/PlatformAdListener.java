/*
 * Interface of abstract callbacks with no default behaviour: two toggle an ad view, as their
 * comments say, while others return a boolean or int and wiUoffer takes an int count.
 */
package com.pelvolix.snow.screen;

public interface PlatformAdListener {
    // 设置 AdView
    void adviewSet();

    // 去掉 AdView
    void adviewUnSet();

    public abstract void adNo();
    public abstract void inLucky();
    public abstract void luckyLevel();

    // 去广告
    public abstract void noAd();

    public abstract boolean wiCon();

    public abstract int wiFoffer();


    public abstract boolean wiNo20();
    public abstract boolean wiNo40();
    public abstract void wiNoFive();
    public abstract void wiNoOne();
    public abstract void wiOffer();
    public abstract boolean wiUoffer(int newCount);

}
