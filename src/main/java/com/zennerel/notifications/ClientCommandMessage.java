package com.zennerel.notifications;

/**
 * A diagnostics command the server sends to a client.
 */
public class ClientCommandMessage {

    private String command;

    private String[] parameters;

    public ClientCommandMessage() {
    }

    public String getCommand() {
        return command;
    }

    public String[] getParameters() {
        return parameters;
    }
}
