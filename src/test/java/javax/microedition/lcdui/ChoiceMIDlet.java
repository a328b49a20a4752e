/*
 * Prints the selection rules of each list type first. Then start builds three Lists linked by
 * Next, a Form of ChoiceGroups, and a 20-element List reached through Tall on the form. command
 * checks the command first: Tall, Clear, Add, then SELECT_COMMAND. Only then does it choose by
 * displayable: Next on the form prints the group states and appends to the empty group. Next on a
 * List prints its state and moves on from implicit to exclusive to multiple to the form.
 */
package javax.microedition.lcdui;

/**
 * Implicit, exclusive and multiple Lists, then a Form with exclusive,
 * multiple, popup and unwrapped ChoiceGroups and an empty one that gets an element at the end, and a
 * List taller than the screen that is emptied and filled again; first the selection rules of each list type.
 */
public class ChoiceMIDlet extends JobMIDlet {
    private final Command next = new Command("Next", Command.SCREEN, 1);
    private final Command tallCommand = new Command("Tall", Command.SCREEN, 2);
    private final Command clear = new Command("Clear", Command.SCREEN, 1);
    private final Command add = new Command("Add", Command.SCREEN, 2);
    private List implicit, exclusive, multiple, tall;
    private ChoiceGroup ex, mu, po, late;
    private Form form;

    void start() {
        rules();
        implicit = listen(new List("Implicit", List.IMPLICIT, new String[] {"One", "Two", "Three"}, null), next);
        // The edits give: after append, One Two Three Four; after insert, Zero One Two Three Four;
        // after delete(2), Zero One Three Four; after set, Zero Uno Three Four.
        implicit.append("Four", null);
        implicit.insert(0, "Zero", null);
        implicit.delete(2);
        implicit.set(1, "Uno", null);
        exclusive = listen(new List("Exclusive", List.EXCLUSIVE, new String[] {"A", "B", "C"}, null), next);
        multiple = listen(new List("Multiple", List.MULTIPLE, new String[] {"X", "Y", "Z"}, null), next);
        form = listen(new Form("Choices"), next, tallCommand);
        // The tall List gets Clear and Add instead of Next.
        tall = listen(new List("Tall", List.IMPLICIT), clear, add);
        for (int k = 0; k < 20; k++) {
            tall.append("Item " + k, null);
        }
        ex = new ChoiceGroup("Ex", Choice.EXCLUSIVE, new String[] {"A", "B"}, null);
        mu = new ChoiceGroup("Mu", Choice.MULTIPLE, new String[] {"X", "Y"}, null);
        po = new ChoiceGroup("Po", Choice.POPUP, new String[] {"Red", "Green", "Blue"}, null);
        po.setFitPolicy(Choice.TEXT_WRAP_OFF);
        ChoiceGroup wrap = new ChoiceGroup("Wrap", Choice.EXCLUSIVE,
            new String[] {"A rather long element text that is cut"}, null);
        wrap.setFitPolicy(Choice.TEXT_WRAP_OFF);
        form.append(ex);
        form.append(mu);
        form.append(po);
        form.append(wrap);
        // late starts with no elements. Each Next on the form appends "Late" to it.
        form.append(late = new ChoiceGroup("Empty", Choice.EXCLUSIVE));
        display.setCurrent(implicit);
    }

    /** The selection each type keeps after setSelectedIndex, setSelectedFlags and delete. */
    private void rules() {
        List one = new List("R", List.EXCLUSIVE, new String[] {"a", "b", "c"}, null);
        // The state before any change.
        String s = state(one);
        one.setSelectedIndex(2, true);
        s += " " + state(one);
        // Deselecting the selected element of an exclusive list, then deleting it below, shows
        // what selection each step leaves.
        one.setSelectedIndex(2, false);
        s += " " + state(one);
        one.delete(2);
        out("rule.exclusive", s + " " + state(one));
        List many = new List("R", List.MULTIPLE, new String[] {"a", "b", "c"}, null);
        s = state(many);
        many.setSelectedFlags(new boolean[] {true, false, true});
        s += " " + state(many);
        many.setSelectedIndex(0, false);
        // getSelectedFlags returns the number of selected elements, printed after the two states.
        out("rule.multiple", s + " " + state(many) + " " + many.getSelectedFlags(new boolean[3]));
        List pick = new List("R", List.IMPLICIT, new String[] {"a", "b"}, null);
        // A List is built whose type is IMPLICIT, and an element is selected in it.
        pick.setSelectedIndex(1, true);
        out("rule.implicit", state(pick));
        try {
            // 7 is not one of the List types.
            new List("Bad", 7);
        } catch (IllegalArgumentException e) {
            mistake("list", e);
        }
        try {
            // IMPLICIT is a List type and is expected to be refused by ChoiceGroup.
            new ChoiceGroup("Bad", Choice.IMPLICIT);
        } catch (IllegalArgumentException e) {
            mistake("choicegroup", e);
        }
    }

    /** The selected index and the elements, selected ones marked with '*'. */
    static String state(Choice c) {
        // For example, an exclusive list a, b, c with b selected gives "1:a,b*,c". The index comes
        // first, then each element, with a '*' after selected ones.
        StringBuffer b = new StringBuffer().append(c.getSelectedIndex()).append(':');
        for (int k = 0; k < c.size(); k++) {
            // The comma goes only between elements, never after the last.
            b.append(c.getString(k)).append(c.isSelected(k) ? "*" : "").append(k + 1 < c.size() ? "," : "");
        }
        return b.toString();
    }

    void command(Command c, Displayable d) {
        if (c == tallCommand) {
            display.setCurrent(tall);
        } else if (c == clear) {
            tall.deleteAll();
        } else if (c == add) {
            // These append to the tall list even after Clear has emptied it.
            tall.append("New A", null);
            tall.append("New B", null);
            tall.setSelectCommand(null); // the centre key then fires no command
        } else if (c == List.SELECT_COMMAND) {
            // SELECT_COMMAND comes from an implicit List, so the cast holds.
            out("select", ((List) d).getTitle() + " " + state((List) d));
            // The flags are always taken from the implicit list, whichever List fired. They print
            // as the count, a colon and one '*' or '-' per element.
            boolean[] flags = new boolean[implicit.size()];
            String f = implicit.getSelectedFlags(flags) + ":";
            for (int k = 0; k < flags.length; k++) {
                f += flags[k] ? "*" : "-";
            }
            out("flags", f);
        } else if (d == form) {
            // This branch is only reached for Next, because Tall on the form was taken by the
            // first check.
            out("groups", state(ex) + " " + state(mu) + " " + state(po));
            late.append("Late", null);
        } else {
            out("list", ((List) d).getTitle() + " " + state((List) d));
            // Any List other than implicit or exclusive leads to the form, so the tall List also
            // ends here if Next were on it.
            display.setCurrent(d == implicit ? exclusive : d == exclusive ? (Displayable) multiple : form);
        }
    }
}
