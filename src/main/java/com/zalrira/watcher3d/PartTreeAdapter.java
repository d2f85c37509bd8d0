/*
 * Turns a tab-separated part hierarchy into a flat, indented list with expand toggles, visibility
 * checkboxes and a highlighted selection. setTree parses the nodes and links children to parents
 * by id. rebuildVisible then walks the roots depth-first into visibleNodes, descending only into
 * expanded nodes, and the adapter methods read that list. Row controls change node state directly
 * and report visibility changes and taps through Listener. The highlight moves only when
 * selectNode is called.
 */
package com.zalrira.watcher3d;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PartTreeAdapter extends BaseAdapter {
    interface Listener {
        void onVisibilityChanged(int partId, boolean visible);
        void onNodeSelected(int partId);
    }

    /**
     * children keeps input order; visible starts true.
     */
    private static final class Node {
        int id, parentId, presentationId;
        boolean assembly, visible = true, expanded;
        String name;
        final List<Node> children = new ArrayList<>();
    }

    private final Context context;
    private final Listener listener;
    /**
     * nodes holds every parsed node in input order; visibleNodes holds the flattened display
     * order.
     */
    private final List<Node> nodes = new ArrayList<>();
    private final List<Node> visibleNodes = new ArrayList<>();
    private int selectedNodeId = -1;

    PartTreeAdapter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Each line needs five tab-separated fields: id, parent id, presentation id, the assembly
     * marker and a name; the split limit keeps tabs inside the name. Lines with another field
     * count or a non-integer number are skipped. Example: a line of 3, -1, 0, A and Frame gives an
     * expanded root assembly named Frame.
     */
    void setTree(String tree) {
        nodes.clear();
        visibleNodes.clear();
        selectedNodeId = -1;
        Map<Integer, Node> byId = new HashMap<>();
        if (tree != null) {
            for (String line : tree.split("\n")) {
                String[] fields = line.split("\t", 5);
                if (fields.length != 5) continue;
                try {
                    Node node = new Node();
                    node.id = Integer.parseInt(fields[0]);
                    node.parentId = Integer.parseInt(fields[1]);
                    node.presentationId = Integer.parseInt(fields[2]);
                    node.assembly = "A".equals(fields[3]);
                    // Only roots, those with a negative parent id, start expanded.
                    node.expanded = node.parentId < 0;
                    // A blank name falls back to the part_fallback string with a one-based number,
                    // id + 1.
                    node.name = fields[4].trim().isEmpty()
                            ? context.getString(R.string.part_fallback, node.id + 1)
                            : fields[4].trim();
                    nodes.add(node);
                    // With a duplicate id the later node replaces the earlier one here, so
                    // children attach to the later node, while both stay in nodes.
                    byId.put(node.id, node);
                } catch (NumberFormatException ignored) { }
            }
        }
        // Linking runs as a second pass so a parent may come after its children in the text. A
        // node whose non-negative parent id is not found is neither a root nor a child, so it is
        // never listed.
        for (Node node : nodes) {
            Node parent = byId.get(node.parentId);
            if (parent != null) parent.children.add(node);
        }
        rebuildVisible();
    }

    void expandAll() {
        for (Node node : nodes) if (node.assembly) node.expanded = true;
        rebuildVisible();
    }

    void collapseAll() {
        for (Node node : nodes) if (node.assembly) node.expanded = false;
        rebuildVisible();
    }

    /**
     * Only the flags are reset; the listener is not told.
     */
    void showAll() {
        for (Node node : nodes) node.visible = true;
        notifyDataSetChanged();
    }

    void selectNode(int nodeId) {
        selectedNodeId = nodeId;
        notifyDataSetChanged();
    }

    private void rebuildVisible() {
        visibleNodes.clear();
        for (Node node : nodes) {
            if (node.parentId < 0) appendVisible(node);
        }
        notifyDataSetChanged();
    }

    private void appendVisible(Node node) {
        visibleNodes.add(node);
        if (node.expanded) for (Node child : node.children) appendVisible(child);
    }

    /**
     * Applies to every descendant, collapsed ones included.
     */
    private void setVisible(Node node, boolean visible) {
        node.visible = visible;
        for (Node child : node.children) setVisible(child, visible);
    }

    /**
     * Walks up by parent id with a linear scan per level, stopping at a negative or unknown
     * parent. Example: a grandchild of a root has depth 2, giving an indent of 2 * 16 + 8 = 40 dp.
     */
    private int depth(Node node) {
        int result = 0, parent = node.parentId;
        while (parent >= 0) {
            Node found = null;
            for (Node candidate : nodes) if (candidate.id == parent) found = candidate;
            if (found == null) break;
            result += 1;
            parent = found.parentId;
        }
        return result;
    }

    /**
     * The result is truncated to whole pixels.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                value, context.getResources().getDisplayMetrics());
    }

    @Override public int getCount() { return visibleNodes.size(); }
    @Override public Object getItem(int position) { return visibleNodes.get(position); }
    @Override public long getItemId(int position) { return visibleNodes.get(position).id; }

    /**
     * A new row is built on every call; convertView is not reused.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Node node = visibleNodes.get(position);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(48));
        int indent = dp(depth(node) * 16 + 8);
        row.setPadding(indent, 0, dp(8), 0);
        if (node.id == selectedNodeId) row.setBackgroundColor(Color.argb(180, 21, 150, 182));
        row.setOnClickListener(v -> listener.onNodeSelected(node.id));

        TextView toggle = new TextView(context);
        toggle.setGravity(Gravity.CENTER);
        toggle.setTextColor(Color.rgb(160, 174, 180));
        toggle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // Shows - for expanded and + for collapsed assemblies, and nothing for parts; only
        // assemblies respond to a tap.
        toggle.setText(node.assembly ? (node.expanded ? "-" : "+") : "");
        toggle.setContentDescription(context.getString(
                node.expanded ? R.string.collapse_all : R.string.expand_all));
        row.addView(toggle, new LinearLayout.LayoutParams(dp(36), dp(48)));
        if (node.assembly) {
            toggle.setOnClickListener(v -> {
                node.expanded = !node.expanded;
                rebuildVisible();
            });
        }

        CheckBox visibility = new CheckBox(context);
        visibility.setChecked(node.visible);
        visibility.setContentDescription(context.getString(R.string.show_part, node.name));
        // The listener is attached after setChecked, so setting the initial state does not fire
        // it. A change reaches all descendants, but the listener hears only about the tapped node,
        // and the refresh redraws the descendants' checkboxes.
        visibility.setOnCheckedChangeListener((button, checked) -> {
            setVisible(node, checked);
            listener.onVisibilityChanged(node.id, checked);
            notifyDataSetChanged();
        });
        row.addView(visibility, new LinearLayout.LayoutParams(dp(44), dp(48)));

        TextView label = new TextView(context);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setText(node.name);
        label.setTextColor(Color.WHITE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        label.setSingleLine(true);
        // A weight of 1 with zero width gives the label all the width left after the toggle and
        // checkbox.
        row.addView(label, new LinearLayout.LayoutParams(0, dp(48), 1));
        return row;
    }
}
