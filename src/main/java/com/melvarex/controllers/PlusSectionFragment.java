/*
 * Flattens the categories held by GenericMagDataHolder into one list of row adapters, each header
 * followed by its links, and hands it to the PlusSectionView that is the root of the layout. A
 * parallel list, rowItems, is filled in the same loop, so a tapped row index maps straight back to
 * its menu item. The callback ignores out-of-range indexes, header rows and items without an
 * action. Otherwise it adds the item's title to the action and runs it through UIActionManager.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.model.PlusSectionCategory;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.R;
import com.melvarex.views.plus.PlusOptionView.PlusOptionViewAdapter;
import com.melvarex.views.plus.PlusSectionView;

import java.util.ArrayList;
import java.util.List;

/**
 * Onglet "Plus" : une ligne d'en-tête par catégorie de l'app data, puis une ligne par entrée.
 * Un tap sur une entrée exécute son action ; les en-têtes ne font rien.
 */
public class PlusSectionFragment extends Fragment {

    // Même ordre que les lignes affichées : null pour un en-tête
    private final List<PlusSectionCategory.PlusSectionMenuItem> rowItems = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.plus_section_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        List<PlusOptionViewAdapter> adapters = new ArrayList<>();
        // Cleared so that a view recreated on the same fragment instance does not append a second
        // copy of the rows.
        rowItems.clear();
        for (PlusSectionCategory category : GenericMagDataHolder.getSharedInstance().getPlusSectionCategoryList()) {
            PlusOptionViewAdapter header = new PlusOptionViewAdapter();
            header.isHeader = true;
            header.headerTitle = category.getCategoryName();
            adapters.add(header);
            // A null entry keeps rowItems aligned with the adapters. For example, one category
            // with two links gives rows header, link, link and rowItems null, first, second.
            rowItems.add(null);

            for (PlusSectionCategory.PlusSectionMenuItem menuItem : category.getLinks()) {
                PlusOptionViewAdapter option = new PlusOptionViewAdapter();
                option.optionTitle = menuItem.title;
                option.iconURL = menuItem.iconUrl;
                adapters.add(option);
                rowItems.add(menuItem);
            }
        }

        // The inflated root must itself be a PlusSectionView, or this cast throws.
        PlusSectionView plusSectionView = (PlusSectionView) view;
        plusSectionView.fillViewWithData(adapters);
        plusSectionView.setPlusSectionViewCallback(plusSectionViewCallback);
    }

    private final PlusSectionView.PlusSectionViewCallback plusSectionViewCallback = index -> {
        // Rejects indexes outside the rows built in onViewCreated.
        if (index < 0 || index >= rowItems.size()) return;
        PlusSectionCategory.PlusSectionMenuItem menuItem = rowItems.get(index);
        // Header rows hold null in rowItems, so taps on headers stop at this check.
        if (menuItem == null || menuItem.action == null) return;

        // Le titre de l'entrée sert de titre aux écrans plein écran (web interne, crédits)
        menuItem.action.addParameter("fullscreen_fragment", menuItem.title);
        UIActionManager.performUIAction(requireActivity(), menuItem.action);
    };
}
