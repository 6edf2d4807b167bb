package unnamed;

/**
 * A general's skill. General keeps 36 empty slots of it; nothing in the game fills them yet.
 */
public final class Skill {
}
