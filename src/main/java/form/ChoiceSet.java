package form;

/**
 * A choice field (drop-down or radio set) waiting for the choice the user picks.
 */
public interface ChoiceSet {
    void onChoice(String choice);
}
