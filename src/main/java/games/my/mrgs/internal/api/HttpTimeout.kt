/*
 * Declares an abstract class with no members, so it can only be used through subclasses.
 */
package games.my.mrgs.internal.api

abstract class HttpTimeout
