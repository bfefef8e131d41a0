/*
 * Stack helper that pops elements off the top until a given element is reached.
 */
package ro.renriza.ppbaui.utils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class StackUtils {
    /**
     * Example: for stack A, B, C with C on top, popUntil(A) returns [C, B] and leaves A on the
     * stack. If the element is absent, every element is popped first, so the stack is empty when
     * the exception is thrown.
     */
    public static <T> List<T> popUntil(@NonNull Stack<T> stack, @NonNull T element) {
        List<T> poppedStates = new ArrayList<>();

        while (!stack.isEmpty() && !stack.peek().equals(element)) {
            poppedStates.add(stack.pop());
        }

        if (!stack.isEmpty() && stack.peek().equals(element)) {
            return poppedStates;
        } else {
            throw new IllegalArgumentException("Element " + element + " not found in the stack.");
        }
    }
}
