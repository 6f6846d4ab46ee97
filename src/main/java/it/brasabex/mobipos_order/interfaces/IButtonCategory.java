/*
 * Contract for a component bound to a RaggruppamentoPulsante. It exposes that object, its int id
 * and its TreeNode, and setActive accepts null and answers with a boolean.
 */
package it.brasabex.mobipos_order.interfaces;

import androidx.annotation.Nullable;

import it.brasabex.mobipos_order.models.RaggruppamentoPulsante;
import it.brasabex.mobipos_order.utils.TreeNode;

public interface IButtonCategory {

    boolean setActive(@Nullable RaggruppamentoPulsante cat);

    RaggruppamentoPulsante getCategoria();
    int getIdCategoria();

    TreeNode<RaggruppamentoPulsante> getCatNodo();
}
