// Stand-in for the Evnorix kernel's command: the app only names the type.
package com.evnorix.core.kernel.command;

public class Command {
}
