/*
 * Supplies one swipeable page per test question to a ViewPager, showing an explanation of the
 * correct answer, optional answer and prompt text, and either a sound button, a picture or a
 * speech-recognition button. All page data comes from parallel lists given to the constructor and
 * read at the same page position, so each list needs an entry for every index below the size of
 * the correct-answer list. instantiateItem inflates a page, calls shpjegimi_setings to fill the
 * explanation, then picks which widgets to show from the first entries of the answer, prompt,
 * sound and photo arrays, where "ska" in any case hides the element. One MediaPlayer field is
 * shared by all pages.
 */
package com.example.meso.Nivelet.Meso_Fjalet_E_Testit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import com.example.meso.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Pager adapter whose pages are ScrollView roots built from the slide_layout resource.
 */
public class SliderAdapter extends PagerAdapter {
    Context context;
    LayoutInflater layoutInflater;
    /**
     * Correct answers per page; its size sets the page count and its first entry decides whether
     * the answer text is shown.
     */
    ArrayList<JSONArray> pergjigjja_e_sakte;
    /**
     * Wrong answers per page, read only for the Selekto_te_njejtat explanation.
     */
    ArrayList<JSONArray> pergjigjja_e_pasakte;
    ArrayList<JSONArray> pyetjet;
    /**
     * Exercise type name per page, matched case-insensitively to pick the explanation template.
     */
    ArrayList<String> klaset;
    ArrayList<JSONArray> fotot;
    /**
     * Per page, the first entry is either a raw sound name, "fol" for a speech button, or "ska".
     */
    ArrayList<JSONArray> sound_sakt;
    /**
     * Translation of the question per page, quoted inside most explanations.
     */
    ArrayList<String> perkthimi;
    /**
     * Player shared across every page, so starting a sound on one page replaces the one held from
     * any other page.
     */
    MediaPlayer sound;
    private Animation anim_click_button;

    public SliderAdapter(Context context, ArrayList pergjigjja_e_sakte, ArrayList pyetjet, ArrayList sound_sakt, ArrayList fotot, ArrayList klaset, ArrayList perkthimi, ArrayList pergjigjja_e_pasakte) {
        this.context = context;
        this.pergjigjja_e_sakte = pergjigjja_e_sakte;
        this.pergjigjja_e_pasakte = pergjigjja_e_pasakte;
        this.pyetjet = pyetjet;
        this.klaset = klaset;
        this.fotot = fotot;
        this.sound_sakt = sound_sakt;
        this.perkthimi = perkthimi;
        // Loaded once and reused for every icon tap on every page.
        anim_click_button = AnimationUtils.loadAnimation(context, R.anim.sound_icon_animation);
    }

    @Override
    public int getCount() {
        // Other lists are read by the same index, so they must be at least this long.
        return pergjigjja_e_sakte.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The page root returned by instantiateItem is its own key, and the cast requires
        // slide_layout's root to be a ScrollView.
        return view == (ScrollView) o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Fetched again for each page and kept in the field.
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Not attached here because the page is added to the container only after all widgets are
        // set up.
        View view = layoutInflater.inflate(R.layout.slide_layout, container, false);

        final ImageView play_sound_image = view.findViewById(R.id.play_sound_image);
        final ImageView test_image = view.findViewById(R.id.test_image);
        TextView pershkrimi = view.findViewById(R.id.pershkrimi);
        TextView fjala_amtare = view.findViewById(R.id.fjala_amtare);
        TextView shpjegimi = view.findViewById(R.id.shpjegimi);

        JSONArray pyetjet_e_audios = pyetjet.get(position);

        // The explanation is filled first and does not depend on the visibility choices below.
        shpjegimi_setings(container, position, shpjegimi);

        try {
            // When the first correct answer is "ska", the answer view keeps whatever visibility
            // the layout gives it.
            if (!pergjigjja_e_sakte.get(position).get(0).toString().equalsIgnoreCase("ska")) {
                pershkrimi.setVisibility(View.VISIBLE);
                // Several answers are joined from the JSON text: ["a","b"] becomes "a","b" without
                // brackets, then a,b without quotes, then "a, b". A single answer is read
                // directly, so it has no quotes.
                if (pergjigjja_e_sakte.get(position).length() > 1)
                    pershkrimi.setText(pergjigjja_e_sakte.get(position).toString().substring(1, pergjigjja_e_sakte.get(position).toString().length() - 1).replace("\"", "").replace(",", ", "));
                else
                    pershkrimi.setText(pergjigjja_e_sakte.get(position).get(0).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both sides cut the same array's text, so the trim compares the inner JSON: ["ska"] gives
        // "ska" with quotes and [""] gives two quotes, and either hides the prompt. Any array with
        // two or more entries contains a comma, so it never matches.
        if (!pyetjet_e_audios.toString().substring(1, pyetjet.get(position).toString().length() - 1).trim().equalsIgnoreCase("\"ska\"") &&
                !pyetjet_e_audios.toString().substring(1, pyetjet.get(position).toString().length() - 1).trim().equalsIgnoreCase("\"\"")) {
            fjala_amtare.setVisibility(View.VISIBLE);
            // Multiple prompts are joined the same way as the answers above; a single prompt is
            // read as a plain string.
            if (pyetjet_e_audios.length() > 1)
                fjala_amtare.setText(pyetjet_e_audios.toString().substring(1, pyetjet_e_audios.toString().length() - 1).replace("\"", "").replace(",", ", "));
            else {
                try {
                    fjala_amtare.setText(pyetjet_e_audios.get(0).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else
            fjala_amtare.setVisibility(View.GONE);


        try {
            // The first sound entry chooses one of three modes: a playable raw sound, or, failing
            // that, a picture or speech button handled in the else branch.
            if (!sound_sakt.get(position).get(0).toString().equalsIgnoreCase("ska") && !sound_sakt.get(position).get(0).toString().equalsIgnoreCase("fol")) {
                play_sound_image.setVisibility(View.VISIBLE);
                test_image.setVisibility(View.GONE);
                play_sound_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(anim_click_button);

                        try {
                            // The first sound entry must name a raw resource in this package. A
                            // new player is created on each tap and replaces the previous one in
                            // the field, which is released first.
                            if (sound != null) {
                                sound.release();
                            }
                            sound = MediaPlayer.create(context, context.getResources().getIdentifier(sound_sakt.get(position).get(0).toString(), "raw", context.getPackageName()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        sound.start();
                    }
                });
            } else {
                // A picture wins over "fol": when a photo name is present, no speech button is set
                // up even if the sound entry is "fol".
                if (!fotot.get(position).get(0).toString().equalsIgnoreCase("ska")) {
                    // Looks up the drawable by the name stored in the photo array.
                    int resID = context.getResources().getIdentifier(fotot.get(position).get(0).toString(), "drawable", context.getPackageName());
                    test_image.setImageResource(resID);
                    play_sound_image.setVisibility(View.GONE);
                    test_image.setVisibility(View.VISIBLE);
                    // Clears the background so only the loaded picture shows.
                    test_image.setBackground(null);
                } else if (sound_sakt.get(position).get(0).toString().equalsIgnoreCase("fol")) {
                    // Reuses the sound icon slot with a microphone-style drawable for speech
                    // input.
                    play_sound_image.setImageResource(R.drawable.aaa_record_sound);
                    play_sound_image.setVisibility(View.VISIBLE);
                    play_sound_image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.startAnimation(anim_click_button);

                            // Asks the platform recognizer for free-form speech in the language
                            // named by the app's string resource.
                            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
                            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, context.getString(R.string.emri_gjuhes_speach_text));
                            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, context.getString(R.string.thuaj_diqka));
                            // The context must be an Activity for the cast to work; the recognized
                            // text comes back with request code 100 in that activity's
                            // onActivityResult, not in this adapter.
                            try {
                                ((Activity) context).startActivityForResult(intent, 100);
                            } catch (ActivityNotFoundException a) {
                                // Shown when the device has no activity that handles speech
                                // recognition.
                                Toast.makeText(context, context.getString(R.string.mevjenkeq_paisjajuaj_nukmbeshtetnjohjenezerit), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else {
                    // With no sound, no picture and no "fol", both icon slots are hidden.
                    play_sound_image.setVisibility(View.GONE);
                    test_image.setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The same view is both added and returned, matching isViewFromObject's identity check.
        container.addView(view);
        return view;

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page by its key, which is the ScrollView root added in instantiateItem.
        container.removeView((ScrollView) object);
    }



    /**
     * Builds the explanation sentence for one page from the question, the correct answer and the
     * translation, choosing a template by the page's exercise type name; an unmatched name leaves
     * the layout's own text in place.
     */
    public void shpjegimi_setings(ViewGroup container, int position, TextView shpjegimi) {
        // Only the brackets are cut, so quotes stay: ["dog"] gives "dog" with its quotes, and
        // ["a","b"] gives "a","b".
        String pyetja = pyetjet.get(position).toString().substring(1, pyetjet.get(position).toString().length() - 1).trim();
        String pergjigjja;
        // Several answers lose their quotes and get spaces after commas, so ["a","b"] gives a, b;
        // a single answer keeps its quotes, as ["cat"] gives "cat" quoted.
        if (pergjigjja_e_sakte.get(position).length() > 1)
            pergjigjja = pergjigjja_e_sakte.get(position).toString().substring(1, pergjigjja_e_sakte.get(position).toString().length() - 1).replace("\"", "").replace(",", ", ");
        else
            pergjigjja = pergjigjja_e_sakte.get(position).toString().substring(1, pergjigjja_e_sakte.get(position).toString().length() - 1).trim();

        String perkthimi_i_pyetjes = perkthimi.get(position);

        // Comparisons ignore case, and the first matching branch alone sets the text.
        if (klaset.get(position).equalsIgnoreCase("Perkthe_Fjalen")) {
            shpjegimi.setText(pyetja + " " + context.getString(R.string.Perkthe_Fjalen_p1) + " " + pergjigjja + " " + context.getString(R.string.Perkthe_Fjalen_p2));

        } else if (klaset.get(position).equalsIgnoreCase("Selekto_Fjalet_Eduhur")) {
            shpjegimi.setText(context.getString(R.string.Selekto_Fjalet_Eduhur_p1) + " " + pergjigjja + " " + context.getString(R.string.Selekto_Fjalet_Eduhur_p2) + " " +
                    pyetja + " " + context.getString(R.string.Selekto_Fjalet_Eduhur_p3) + " \"" + perkthimi_i_pyetjes + "\"");

        } else if (klaset.get(position).equalsIgnoreCase("Cila_Fjale_Eshte_Vendosur_Gabim")) {
            shpjegimi.setText(context.getString(R.string.Cila_Fjale_Eshte_Vendosur_Gabim_p1) + " " + pergjigjja + " " + context.getString(R.string.Cila_Fjale_Eshte_Vendosur_Gabim_p2) + " \"" + perkthimi_i_pyetjes + "\"");

        } else if (klaset.get(position).equalsIgnoreCase("Degjo_Fjaline_Dhe_Gjej_Kuptimin_E_Sakte")) {
            shpjegimi.setText(context.getString(R.string.Degjo_Fjaline_Dhe_Gjej_Kuptimin_E_Sakte_p1) + " " + pergjigjja + context.getString(R.string.Degjo_Fjaline_Dhe_Gjej_Kuptimin_E_Sakte_p2) + " \"" +
                    perkthimi_i_pyetjes + "\"");

        } else if (klaset.get(position).equalsIgnoreCase("Selektoni_fjalen_nga_teksti")) {
            shpjegimi.setText(context.getString(R.string.Selektoni_fjalen_nga_teksti_p1) + " \"" + perkthimi_i_pyetjes + "\"" + context.getString(R.string.Selektoni_fjalen_nga_teksti_p2) + " " + pergjigjja);

        } else if (klaset.get(position).equalsIgnoreCase("Krijo_Fjaline_Qe_e_Degjon")) {
            shpjegimi.setText(pyetja + " " + context.getString(R.string.Krijo_Fjaline_Qe_e_Degjon_p1) + " " + pergjigjja + " " + context.getString(R.string.Krijo_Fjaline_Qe_e_Degjon_p2));

        } else if (klaset.get(position).equalsIgnoreCase("Selektoni_True_False")) {
            // Cuts the first and last character of each part, which are the quotes kept for single
            // entries: "cat" in quotes becomes cat. This expects one string in each of the
            // question and answer arrays.
            shpjegimi.setText(context.getString(R.string.Selektoni_True_False_p1) + " \"" + pyetja.substring(1, pyetja.length() - 1) + " - " +
                    pergjigjja.substring(1, pergjigjja.length() - 1) + "\" " + context.getString(R.string.Selektoni_True_False_p2));

        } else if (klaset.get(position).equalsIgnoreCase("Selektoni_Karakteret_Qe_Mungojn")) {
            shpjegimi.setText(context.getString(R.string.Selektoni_Karakteret_Qe_Mungojn_p1) + " " + pergjigjja + " " + context.getString(R.string.Selektoni_Karakteret_Qe_Mungojn_p2));

        } else if (klaset.get(position).equalsIgnoreCase("Perkthe_Fjaline")) {
            shpjegimi.setText(pyetja + " " + context.getString(R.string.Perkthe_Fjaline_p1) + " " + pergjigjja + " " + context.getString(R.string.Perkthe_Fjaline_p2));

        } else if (klaset.get(position).equalsIgnoreCase("Krahaso_zerin")) {
            shpjegimi.setText(context.getString(R.string.Krahaso_zerin_p1) + " \"" + perkthimi_i_pyetjes + "\"");

        } else if (klaset.get(position).equalsIgnoreCase("Selekto_te_njejtat")) {
            // Starts with the count of wrong answers, so two wrong answers put 2 between the two
            // template pieces.
            String shpjegimi_nje_rast = context.getString(R.string.Selekto_te_njejtat_p1) + " " +
                    pergjigjja_e_pasakte.get(position).length() + " " + context.getString(R.string.Selekto_te_njejtat_p2);
            for (int j = 0; j < pergjigjja_e_pasakte.get(position).length(); j++) {
                try {
                    // Pairs each wrong answer with the question at the same index, so the question
                    // array needs at least as many entries; a failed read skips that pair only.
                    shpjegimi_nje_rast += " " + pergjigjja_e_pasakte.get(position).getString(j) + " - " + pyetjet.get(position).getString(j) + ",";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Drops the last character, the trailing comma after the last pair: " a - x, b - y,"
            // ends as " a - x, b - y". With no pairs it cuts the template's last character
            // instead.
            shpjegimi_nje_rast = shpjegimi_nje_rast.substring(0, shpjegimi_nje_rast.length() - 1);
            shpjegimi.setText(shpjegimi_nje_rast);

        } else if (klaset.get(position).equalsIgnoreCase("Vendos_Fjalen_Ne_Vendin_E_Duhur")) {
            shpjegimi.setText(context.getString(R.string.Vendos_Fjalen_Ne_Vendin_E_Duhur_p1) + " " + pergjigjja + " " + context.getString(R.string.Vendos_Fjalen_Ne_Vendin_E_Duhur_p2) + " \"" + perkthimi_i_pyetjes + "\"");

        } else if (klaset.get(position).equalsIgnoreCase("Terhiq_Foton_Mbi_Fjale")) {
            shpjegimi.setText(context.getString(R.string.Terhiq_Foton_Mbi_Fjale_p1) + " " + pyetja + " " + context.getString(R.string.Terhiq_Foton_Mbi_Fjale_p2) + " " + "\"" + perkthimi_i_pyetjes + "\"");

        } else if (klaset.get(position).equalsIgnoreCase("Selektoni_foton_e_duhur")) {
            shpjegimi.setText(context.getString(R.string.Selektoni_foton_e_duhur_p1) + " " + pyetja + " " + context.getString(R.string.Selektoni_foton_e_duhur_p2) + " \"" + perkthimi_i_pyetjes + "\"");

        } else if (klaset.get(position).equalsIgnoreCase("Selekto_Parashtesen_e_Sakte")) {
            String shpjegimi_nje_rast = context.getString(R.string.Selekto_Parashtesen_e_Sakte_p1);
            for (int j = 0; j < pergjigjja_e_sakte.get(position).length(); j++) {
                try {
                    // Joins each prefix from the correct answers with the word at the same index
                    // in the questions, separated by a space.
                    shpjegimi_nje_rast += " " + pergjigjja_e_sakte.get(position).getString(j) + " " + pyetjet.get(position).getString(j) + ",";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Removes the comma left after the last prefix-word pair before the closing template
            // and translation are appended.
            shpjegimi_nje_rast = shpjegimi_nje_rast.substring(0, shpjegimi_nje_rast.length() - 1);
            shpjegimi.setText(shpjegimi_nje_rast + " " + context.getString(R.string.Selekto_Parashtesen_e_Sakte_p2) + " \"" + perkthimi_i_pyetjes + "\"");

        } else if (klaset.get(position).equalsIgnoreCase("Qka_Shihni_Ne_Foto")) {
            // Puts the quoted translation first, then the answer between the second and third
            // template pieces.
            shpjegimi.setText(context.getString(R.string.Qka_Shihni_Ne_Foto_p1) + " \"" + perkthimi_i_pyetjes + "\" " + context.getString(R.string.Qka_Shihni_Ne_Foto_p2) +
                    " " + pergjigjja + " " + context.getString(R.string.Qka_Shihni_Ne_Foto_p3));
        }
    }
}
