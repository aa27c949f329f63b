/*
 * A LinearLayout wires up its inflated children: a spinner of labelled choices, a text field, and
 * an arrow view that opens the spinner. The spinner's adapter holds only labels, while the
 * selections list holds the matching SelectionItem objects at the same positions, so setSelections
 * updates both together. Selecting an item or editing text notifies the public selectListener,
 * searchListener and textWatcher fields, each optional. On either change the search listener gets
 * the current item, its position and the full text. The children are found in onFinishInflate, so
 * the layout this view is inflated from must contain them.
 */
package com.peldebex.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

public class SearchView extends LinearLayout {
    private Spinner spinner;
    private EditText searchEditText;
    private TextView arrowView;
    public SelectionListener selectListener = null;
    public SearchListener searchListener = null;
    public TextWatcher textWatcher = null;

    /**
     * Parallel to the adapter's labels: the item at index i here is the one whose label sits at
     * spinner position i.
     */
    private ArrayList<SelectionItem> selections = new ArrayList<>();

    public SearchView(Context context) {
        this(context,null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        spinner = (Spinner) findViewById(R.id.spinner);
        searchEditText = (EditText) findViewById(R.id.etWord);
        arrowView = (TextView) findViewById(R.id.tvArrow);
        // A raw ArrayAdapter created empty; setSelections fills it with labels.
        spinner.setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item));
        arrowView.setOnClickListener( view -> spinner.performClick());
        spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // position indexes selections directly, relying on setSelections having filled the
                // list and the adapter together.
                if( selectListener != null ) selectListener.onSelect(selections.get(position),position);
                if( searchListener != null ) {
                    searchListener.onSearch(selections.get(position),position, searchEditText.getText().toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Nothing selected is reported as a null item at position -1, the value of
                // AdapterView.INVALID_POSITION.
                if( selectListener != null ) selectListener.onSelect(null,-1);
                if( searchListener != null ) searchListener.onSearch(null,-1, searchEditText.getText().toString());
            }
        });
        // Each callback is forwarded to the caller's textWatcher, and after each edit a search
        // runs with the current selection.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if( textWatcher != null ) textWatcher.beforeTextChanged(charSequence,i,i1,i2);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if( textWatcher != null ) textWatcher.onTextChanged(charSequence,i,i1,i2);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if( textWatcher != null ) textWatcher.afterTextChanged(editable);
                if( searchListener != null ) {
                    // getSelection returns null when nothing valid is selected, and the position
                    // passed with it may then be INVALID_POSITION.
                    searchListener.onSearch(getSelection(),spinner.getSelectedItemPosition(), searchEditText.getText().toString());
                }
            }
        });
    }

    public <V> SelectionItem<V> getSelection(){
        int position = spinner.getSelectedItemPosition();
        // Returns null both for no selection and for a position beyond the stored items, e.g.
        // position 3 with 2 items; V is unchecked and chosen by the caller.
        return position != AdapterView.INVALID_POSITION && position < selections.size() ? selections.get(position) : null;
    }

    public <V> void setSelections( Collection<SelectionItem<V>> selections ){
        ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();
        // Labels go into the adapter in the collection's iteration order, the same order addAll
        // uses for the list below, which keeps positions aligned.
        adapter.clear();
        ArrayList labels = new ArrayList();
        for( SelectionItem item : selections ){
            labels.add(item.label);
        }
        adapter.addAll(labels);
        // The list is replaced, not appended, so positions restart at 0 on every call; an empty
        // collection leaves both the spinner and the list empty.
        this.selections.clear();
        this.selections.addAll(selections);
    }

    public static class SelectionItem<V> {
        public V value;
        public String label;
        public SelectionItem(V value, String label){
            this.value = value;
            this.label = label;
        }
    }

    @FunctionalInterface
    public interface SelectionListener<V> {
        void onSelect(SelectionItem<V> item, int position);
    }

    @FunctionalInterface
    public interface SearchListener<V> {
        void onSearch(SelectionItem<V> item, int position, String text);
    }
}
