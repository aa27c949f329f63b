/*
 * Flattens the data into one list of headers and entries. fill walks 27 groups, A to Z then "#",
 * picks the entries whose letterOf matches, and puts a LetterEntry before the first entry of each
 * group. View types, the full-span check and binding all read that list. getPositionForLetter
 * finds a header through the letters map, e.g. for a side index. setData rebuilds everything and
 * redraws.
 */
package com.peldebex.widget.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists entries grouped under letter headers: the first letter of each entry's pinyin, upper-cased,
 * or "#" when it is not A-Z. Groups run A to Z with "#" last; entries keep their order within a
 * group. Subclasses make and bind the two kinds of rows.
 */
public abstract class LetterIndexAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private static final int TYPE_LETTER = 0;
    private static final int TYPE_ENTRY = 1;

    /**
     * items holds headers and entries in display order. entityList keeps the entries in the order
     * they were given.
     */
    private final List<IndexItem> items = new ArrayList<>();
    private final List<IndexItem> entityList = new ArrayList<>();
    /**
     * Maps a letter to its header, only for letters that have entries. Its insertion order matches
     * the order of headers in items.
     */
    private final Map<String, LetterEntry> letters = new LinkedHashMap<>();
    private OnItemClickListener itemClickListener;

    public LetterIndexAdapter(List<? extends IndexItem> data) {
        fill(data);
    }

    protected abstract VH createLetterHolder(ViewGroup parent, int viewType);

    protected abstract VH createTargetHolder(ViewGroup parent, int viewType);

    protected abstract void bindLetter(VH holder, LetterEntry entry, int position);

    protected abstract void bindTarget(VH holder, IndexItem entity, int position);

    private static String letterOf(String pinyin) {
        // Null or empty pinyin counts as "#". E.g. "zhang" gives "Z", while "1st" gives '1', which
        // is outside A-Z and so becomes "#".
        char c = pinyin == null || pinyin.isEmpty() ? '#' : Character.toUpperCase(pinyin.charAt(0));
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
    }

    private void fill(List<? extends IndexItem> data) {
        items.clear();
        entityList.clear();
        letters.clear();
        entityList.addAll(data);
        // i == 26 is the "#" pass, so that group always comes last. Each pass scans all the data,
        // which keeps the entries' order within a group. E.g. data [bo, an, 9x, ba] gives A, an,
        // B, bo, ba, #, 9x.
        for (int i = 0; i <= 26; i++) {
            String letter = i < 26 ? String.valueOf((char) ('A' + i)) : "#";
            for (IndexItem item : data) {
                if (!letter.equals(letterOf(item.getPinyin()))) continue;
                // A header is added only on the first match, so letters without entries get no
                // header.
                if (!letters.containsKey(letter)) {
                    LetterEntry entry = new LetterEntry(letter);
                    letters.put(letter, entry);
                    items.add(entry);
                }
                items.add(item);
            }
        }
    }

    public void setData(List<? extends IndexItem> data) {
        // fill clears entityList before it copies data in. The copy lets a caller pass
        // getEntityList() back without it being emptied before it is read.
        fill(new ArrayList<>(data));
        notifyDataSetChanged();
    }

    /** Entries and letter headers, in the order shown. */
    public List<IndexItem> getItems() {
        // Returns the adapter's own list, which setData rebuilds in place.
        return items;
    }

    /** Entries without the headers. */
    public List<IndexItem> getEntityList() {
        return entityList;
    }

    public Collection<LetterEntry> getLetterSet() {
        return letters.values();
    }

    /** Position of the header for the letter, or -1 when no entry falls under it. */
    public int getPositionForLetter(String letter) {
        // The letter is upper-cased first, so "b" finds the "B" header, and "#" is unchanged.
        // indexOf matches headers by LetterEntry.equals, that is, by letter. letter must not be
        // null.
        LetterEntry entry = letters.get(letter.toUpperCase());
        return entry == null ? -1 : items.indexOf(entry);
    }

    /** Headers take a whole row of a grid. */
    public boolean isFullSpan(int position) {
        // Header or entry is decided by type alone. A grid's span lookup can call this per
        // position.
        return items.get(position) instanceof LetterEntry;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return isFullSpan(position) ? TYPE_LETTER : TYPE_ENTRY;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the two view types from getItemViewType reach here, so any type other than the
        // letter type gets an entry holder.
        return viewType == TYPE_LETTER ? createLetterHolder(parent, viewType) : createTargetHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        IndexItem item = items.get(position);
        if (item instanceof LetterEntry) {
            bindLetter(holder, (LetterEntry) item, position);
            return;
        }
        if (itemClickListener != null) {
            // The click reports holder.getAdapterPosition() at click time rather than the bound
            // position, so it stays correct after rows shift without a rebind.
            holder.itemView.setOnClickListener(v -> itemClickListener.onItemClick(item, holder.getAdapterPosition()));
        }
        bindTarget(holder, item, position);
    }

    /** The header of a letter group. */
    public static class LetterEntry implements IndexItem {
        private final String letter;

        public LetterEntry(String letter) {
            this.letter = letter;
        }

        public String getLetter() {
            return letter;
        }

        @Override
        public String getPinyin() {
            return letter;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof LetterEntry && ((LetterEntry) o).letter.equals(letter);
        }

        @Override
        public int hashCode() {
            return letter.hashCode();
        }
    }

    public interface OnItemClickListener {
        void onItemClick(IndexItem entity, int position);
    }
}
