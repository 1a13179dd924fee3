// Stand-in for the Evnorix flight SDK's command error: the app only names the type.
package com.evnorix.core.command;

public class CommandError {
}
