/*
 * Lets the podcast screens choose between streaming an episode and downloading it first.
 */
package com.ixlerel.dev14624.app1091379;

/**
 * How the podcast screens play an episode that is not cached: STREAM plays it from its uri,
 * DOWNLOAD downloads it first and plays it when the download is done.
 */
public enum PlayMode {
    STREAM, DOWNLOAD
}
