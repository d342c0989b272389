package belletix.projet;

/**
 * B4A module charts: msg only declares a field of it, and nothing in the code opens it.
 */
public class charts {
}
