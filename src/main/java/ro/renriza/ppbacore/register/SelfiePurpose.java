/*
 * Five selfie kinds: a portrait and four directions.
 */
package ro.renriza.ppbacore.register;

public enum SelfiePurpose {
    PORTRAIT,
    LEFT,
    RIGHT,
    UP,
    DOWN
}
