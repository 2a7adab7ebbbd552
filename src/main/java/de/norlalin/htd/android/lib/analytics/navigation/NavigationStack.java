/*
 * Keeps the screens a user has passed through as a stack of names and renders them as a
 * slash-separated path. The Activity argument is never read.
 */
package de.norlalin.htd.android.lib.analytics.navigation;

import android.app.Activity;

import java.util.Stack;

public final class NavigationStack implements NavigationListener {

    private Stack<String> stack = new Stack<>();

    @Override
    public void pop(Activity activity) {
        // A pop on an empty stack is ignored rather than throwing EmptyStackException.
        if (!stack.empty()) {
            stack.pop();
        }
    }

    @Override
    public String toString() {
        return formatPath(stack);
    }

    @Override
    public void push(Activity activity, String name) {
        // Skips a push that repeats the top name, so pushing "Home" twice leaves one entry. Once
        // the stack holds an entry, name must be non-null, because equals is called on it.
        if (stack.empty() || !name.equals(stack.peek())) {
            stack.push(name);
        }
    }

    @Override
    public void clear() {
        stack.clear();
    }

    /**
     * Iterates bottom to top, so pushing Home then Search gives "/Home/Search/". An empty stack
     * gives "/".
     */
    private String formatPath(Stack<String> stack) {
        StringBuilder stringBuilder = new StringBuilder("/");
        for (String s : stack) {
            stringBuilder.append(s);
            stringBuilder.append("/");
        }

        return stringBuilder.toString();
    }
}
