/*
 * The catalog that a system and its transformers are created against. It is handed through
 * Ensemble.create and ITransformer.setLibrarian; nothing in this library asks anything of it.
 */
package com.torrazo.librarianinterfaces;

public interface ILibrarian {
}
