package it.brasabex.library.printerlibrary.olivetti;

/**
 * A command for the printer's web service: its toString() is the command's XML, which goes under
 * the "EcrTickets" node.
 */
public interface OlivettiCommand {
}
