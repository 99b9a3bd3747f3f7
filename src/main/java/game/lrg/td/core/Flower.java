/*
 * Plain data holder with no behaviour; every field starts at zero or false.
 */
package game.lrg.td.core;

/**
 * One falling petal of the main menu: position, fall speed, sway state, size (0 full, 1 70%,
 * 2 50%) and whether it is drawn mirrored. BattleScene2 moves and draws it.
 */
final class Flower {
    int x, y, dx, dy, sway;
    boolean swayLeft, swayRight, flipped;
    byte size;
}
