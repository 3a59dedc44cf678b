/*
 * Immutable record holding an x position, a width and a tooltip string.
 */
package dev.torvino.scripture.client.screen;

record Btn(int x, int w, String tip) {}
