package com.apptimize;

import java.util.Stack;

/**
 * Keeps a stack of values, pushing one when a node of the given type is entered
 * and popping it when that node is left.
 */
public abstract class StackedMatcher<V, S> {

    private Stack<S> stack = new Stack<S>();
    private Class<V> type;
    public static int flags;

    public StackedMatcher(Class<V> type, S value) {
        this.type = type;
        stack.push(value);
    }

    protected abstract S matchValue(V item);

    public void onEvent(FilterNode node) {
        if (type.isInstance(node)) {
            stack.push(matchValue(type.cast(node)));
        }
    }

    public S current() {
        return stack.peek();
    }

    public void onEventEnd(FilterNode node) {
        if (type.isInstance(node)) {
            stack.pop();
        }
    }

}
