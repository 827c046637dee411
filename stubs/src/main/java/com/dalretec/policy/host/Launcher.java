/* Stand-in for the gateway and its console (the host cannot be had here): runs the plug-in's jobs from the command
 * line and on screen. The store directory is ./gateway-store unless the system property gateway.store names another. */
package com.dalretec.policy.host;

import com.dalretec.policy.assertion.ext.CustomAssertion;
import com.dalretec.policy.assertion.ext.CustomAssertionStatus;
import com.dalretec.policy.assertion.ext.CustomAssertionUI;
import com.dalretec.policy.assertion.ext.ServiceInvocation;
import com.dalretec.policy.assertion.ext.action.CustomTaskActionUI;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JDialog;

public final class Launcher {
    private static final String USAGE = "usage: run POLICY INPUT [CONTENT-TYPE] [name=value ...] | manage | edit POLICY";

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        String mode = args.length == 0 ? "" : args[0];
        if (!(mode.equals("run") && args.length >= 3 || mode.equals("manage") || mode.equals("edit") && args.length == 2)) {
            System.err.println(USAGE);
            System.exit(2);
        }
        Gateway gateway = new Gateway(Paths.get(System.getProperty("gateway.store", "gateway-store")));
        try {
            if (mode.equals("run")) {
                run(gateway, args);
            } else if (mode.equals("manage")) {
                JDialog dialog = ((CustomTaskActionUI) gateway.newInstance("task.action.ui.class")).getDialog(null);
                dialog.setLocationRelativeTo(null);
                dialog.setVisible(true);
            } else {
                edit(gateway, Paths.get(args[1]));
            }
        } finally {
            gateway.unload();
        }
        System.exit(0);
    }

    /** Opens the assertion's editor on the assertion in the policy, or on a new one, and writes it back. */
    private static void edit(Gateway gateway, Path policy) throws Exception {
        CustomAssertion assertion = Files.exists(policy)
                ? readAssertion(policy) : (CustomAssertion) gateway.newInstance("assertion.class");
        ((CustomAssertionUI) gateway.newInstance("ui.class")).getEditor(assertion).edit();
        writeAssertion(assertion, policy);
    }

    private static void run(Gateway gateway, String[] args) throws Exception {
        HostPolicyContext context = new HostPolicyContext();
        int next = 3;
        String contentType = "application/octet-stream";
        if (args.length > 3 && args[3].split("=", 2)[0].contains("/")) contentType = args[next++];
        for (; next < args.length; next++) {
            String[] pair = args[next].split("=", 2);
            context.setVariable(pair[0], pair[1]);
        }
        context.setMessage("request", Files.readAllBytes(Paths.get(args[2])), contentType);
        ServiceInvocation invocation = gateway.serverAssertion(readAssertion(Paths.get(args[1])));
        CustomAssertionStatus status = invocation.checkRequest(context);
        System.out.println("status: " + status);
        invocation.getAuditWarnings().forEach(warning -> System.out.println("audit warning: " + warning));
        context.getWrittenMessages().forEach((name, message) -> {
            String type = message.getContentType() == null ? "" : message.getContentType().getFullValue();
            System.out.println(name + " (" + type + "):");
            System.out.println(new String(message.getBody() == null ? new byte[0] : message.getBody(), StandardCharsets.UTF_8));
        });
    }

    /** Reads an assertion as the gateway keeps it in a policy: serialized. */
    static CustomAssertion readAssertion(Path policy) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(policy))) {
            return (CustomAssertion) in.readObject();
        }
    }

    static void writeAssertion(CustomAssertion assertion, Path policy) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(policy))) {
            out.writeObject(assertion);
        }
    }
}
