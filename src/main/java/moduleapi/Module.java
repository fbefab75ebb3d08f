package moduleapi;

/** A part of the app that is loaded on demand. */
public interface Module {
}
