/*
 * Names the kinds of player; streaming is the only one.
 */
package com.mivorio.dev686881.app884088;

enum PlayerType { STREAM }
