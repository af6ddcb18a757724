// Stand-in for the application (outside code): a window that shows what the launcher handed it.
package jp.co.seltavik.plans.application;

import java.io.File;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jdesktop.application.SingleFrameApplication;

import jp.co.seltavik.plans.core.Core;

public class PLANSApplication extends SingleFrameApplication{
    private final JTextArea textArea = new JTextArea(12, 50);

    @Override
    protected void startup(){
        getMainFrame().setTitle("PLANS application stand-in");
        textArea.setEditable(false);
        textArea.append("product id: " + System.getProperty("plans.product.id") + "\n");
        textArea.append("license type: " + System.getProperty("plans.license.type") + "\n");
        for(Object module: Core.getModuleManager().getModules()){
            textArea.append("module: " + module.getClass().getName() + "\n");
        }
        show(new JScrollPane(textArea));
    }

    public void openFiles(File[] files){
        for(File file: files){
            textArea.append("file: " + file.getPath() + "\n");
        }
    }

    public void limit(){
        textArea.append("limited\n");
    }
}
