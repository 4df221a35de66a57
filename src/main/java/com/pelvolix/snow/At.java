package com.pelvolix.snow;

/**
 * The menu's name for AssetLoader.
 */
public class At extends AssetLoader {
}
