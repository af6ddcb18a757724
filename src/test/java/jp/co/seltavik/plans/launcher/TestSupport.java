package jp.co.seltavik.plans.launcher;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Answers the launcher's modal dialogs as a user would, and calls its private steps.
 */
public final class TestSupport{
    private TestSupport(){}

    /**
     * Waits for a showing window with an enabled button of this text, presses it, and returns the
     * texts the window showed.
     */
    public static String press(String buttonText) throws Exception{
        long end = System.currentTimeMillis() + 20000;
        while(System.currentTimeMillis() < end){
            for(Window window: Window.getWindows()){
                AbstractButton button = window.isShowing() ? find(window, buttonText) : null;
                if(button != null && button.isShowing() && button.isEnabled()){
                    String shown = texts(window);
                    SwingUtilities.invokeLater(button::doClick);
                    return shown;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no window with the button " + buttonText);
    }

    public static <T extends Component> T find(Container container, Class<T> type, int index){
        int[] left = {index};
        return type.cast(find(container, c -> type.isInstance(c) && left[0]-- == 0));
    }

    private static AbstractButton find(Container container, String buttonText){
        return (AbstractButton)find(container, c -> c instanceof AbstractButton
                && buttonText.equals(((AbstractButton)c).getText()));
    }

    private static Component find(Container container, java.util.function.Predicate<Component> test){
        for(Component c: container.getComponents()){
            if(test.test(c)) return c;
            if(c instanceof Container){
                Component found = find((Container)c, test);
                if(found != null) return found;
            }
        }
        return null;
    }

    private static String texts(Container container){
        StringBuilder sb = new StringBuilder();
        for(Component c: container.getComponents()){
            if(c instanceof JTextComponent) sb.append(((JTextComponent)c).getText()).append('\n');
            if(c instanceof JLabel) sb.append(((JLabel)c).getText()).append('\n');
            if(c instanceof Container) sb.append(texts((Container)c));
        }
        return sb.toString();
    }

    public static <T> Future<T> background(Callable<T> task){
        return Executors.newSingleThreadExecutor().submit(task);
    }

    /**
     * Calls a private method of the launcher by name.
     */
    @SuppressWarnings("unchecked")
    public static <T> T call(Object target, String name, Object... args) throws Exception{
        for(Method m: target.getClass().getDeclaredMethods()){
            if(m.getName().equals(name) && m.getParameterCount() == args.length){
                m.setAccessible(true);
                try{
                    return (T)m.invoke(target, args);
                }
                catch(InvocationTargetException ex){
                    throw (Exception)ex.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
