package com.chonwhite.ui;

import android.view.View;
import android.widget.TextView;

import com.chonwhite.json.JSONModel;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the @Binding fields of an object with the views of a root view, installs its @OnClick
 * listeners, and renders the @Binding formats from a JSONModel.
 *
 * A format is literal text with {{key.path}} placeholders; "{{price | money}}" shows a number with
 * two decimals. A missing key renders as an empty string.
 */
public class Binder {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{(.*?)\\}\\}");

    private Object target;

    /** The @Binding fields that carry a format, kept from bindView so bindData stays cheap. */
    private final List<Field> formatFields = new ArrayList<Field>();
    private final List<String> formats = new ArrayList<String>();

    public void bindView(Object target, View root) {
        this.target = target;
        formatFields.clear();
        formats.clear();
        for (Class<?> type = target.getClass(); type != null && !isFrameworkClass(type);
                type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                Binding binding = field.getAnnotation(Binding.class);
                OnClick onClick = field.getAnnotation(OnClick.class);
                if (binding == null && onClick == null) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    if (binding != null) {
                        // An id missing from the layout leaves the field null.
                        field.set(target, root.findViewById(binding.id()));
                        if (binding.format().length() > 0) {
                            formatFields.add(field);
                            formats.add(binding.format());
                        }
                    }
                    if (onClick != null) {
                        View view = root.findViewById(onClick.id());
                        if (view != null) {
                            view.setOnClickListener((View.OnClickListener) field.get(target));
                        }
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public void bindData(JSONModel model) {
        for (int i = 0; i < formatFields.size(); i++) {
            Object view;
            try {
                view = formatFields.get(i).get(target);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (view instanceof TextView) {
                ((TextView) view).setText(render(formats.get(i), model));
            }
        }
    }

    private static String render(String format, JSONModel model) {
        Matcher matcher = PLACEHOLDER.matcher(format);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String[] parts = matcher.group(1).split("\\|");
            Object value = model.getKeyPath(parts[0].trim(), Object.class);
            String text;
            if (parts.length > 1 && parts[1].trim().equals("money")) {
                text = money(value);
            } else {
                text = text(value);
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(text));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** Numbers as plain decimals (never scientific notation); null or missing as "". */
    private static String text(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "";
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue()).stripTrailingZeros().toPlainString();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    /** A number (or numeric text) with two decimals; other text as it is. */
    private static String money(Object value) {
        String text = text(value);
        try {
            return String.format(Locale.US, "%.2f", Double.parseDouble(text));
        } catch (NumberFormatException e) {
            return text;
        }
    }

    private static boolean isFrameworkClass(Class<?> type) {
        String name = type.getName();
        return name.startsWith("android.") || name.startsWith("java.");
    }
}
