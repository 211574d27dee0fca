/*
 * Shows FAQ rows of a question and its answer, both trimmed, read at the same position from two
 * parallel lists. The question list sets the row count, so the answer list must be at least as
 * long.
 */
package nic.hp.mdm.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import nic.hp.mdm.R;

@SuppressLint({"ViewHolder", "InflateParams"})
public class FAQdapter extends ArrayAdapter<String> {
    private final Activity context;
    private List<String> question;
    private List<String> answer;

    public FAQdapter(Activity context, List<String> question, List<String> answer) {
        super(context, R.layout.faq_adapter, question);
        this.context = context;
        this.question = question;
        this.answer = answer;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A fresh row is inflated on every call; the recycled view is ignored.
        View rowView = inflater.inflate(R.layout.faq_adapter, null, false);
        TextView txtQuestion = (TextView) rowView.findViewById(R.id.question);
        TextView txtAnswer = (TextView) rowView.findViewById(R.id.answer);
        txtQuestion.setText(question.get(position).trim());
        txtAnswer.setText(answer.get(position).trim());
        return rowView;
    }
}
