/*
 * Reads a JSON headline document once from a Firebase node, parses its articles into Article
 * objects and lists them through MyAdapter. Each row shows the title, the description, an image
 * fetched by ImageFetcher and cached on its Article, and the article's age as days, hours or
 * minutes. An indefinite Snackbar that offers a store page is shown when the view is created and
 * dismissed in onDetach.
 */
package mobi.ixlarel.roadex.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import mobi.ixlarel.library.core.fragment.BaseListFragment;
import mobi.ixlarel.library.core.utils.DateTime;
import mobi.ixlarel.roadex.R;
import mobi.ixlarel.roadex.module.object.ImageFetcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Headlines extends BaseListFragment {
    /**
     * Created in onViewCreated, and onDetach dismisses it, so onDetach relies on onViewCreated
     * having run first.
     */
    Snackbar snackbar;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(getString(R.string.headlines_no_item));

        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference ref = firebaseDatabase.getReference("hk_headline_news_json/data");
        // This is a single-value read: the listener fires once with the current data and is not
        // kept for later changes.
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The answer can arrive after the user has left the screen. The adapter needs a
                // context, so the answer is then ignored.
                if (Headlines.this.getContext() == null) {
                    return;
                }

                // The stored value is turned into text and parsed as JSON. A parse error ends with
                // the articles read so far, and an empty list shows the empty text set above.
                List<Article> articles = Headlines.this.parse(dataSnapshot.getValue().toString());
                Headlines.this.setListAdapter(new MyAdapter(Headlines.this.getContext(), articles));
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

        snackbar = Snackbar.make(view, R.string.headlines_msg, Snackbar.LENGTH_INDEFINITE).setAction(R.string.headlines_details, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=mobi.ixlarel.headlines"));
                // Starts the store activity in a separate task.
                intent .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Headlines.this.startActivity(intent);
            }


        });
        snackbar.show();
    }

    @Override
    public void onDetach() {
        // Dismissed before detaching because an indefinite bar never hides on its own.
        snackbar.dismiss();
        super.onDetach();
    }

    /**
     * Returns articles only when status is "ok". Every field is read with getString, which throws
     * when a key is missing. The first JSON or date error stops the loop, and the list keeps the
     * articles added before it. A JSON null comes back from getString as the text "null", which
     * getView checks for.
     */
    private List<Article> parse(String in) {
        List<Article> list = new ArrayList<>();

        try {
            JSONObject jsonObject = new JSONObject(in);
            String status = jsonObject.getString("status");
            if (status.equals("ok")) {
                JSONArray jsonArray = jsonObject.getJSONArray("articles");
                for (int i = 0; i < jsonArray.length(); i++) {
                    Article article = new Article();
                    JSONObject obj = jsonArray.getJSONObject(i);

                    JSONObject sourceObj = obj.getJSONObject("source");
                    article.source = sourceObj.getString("name");

                    article.title = obj.getString("title");
                    article.author = obj.getString("author");
                    article.desc = obj.getString("description");
                    article.url = obj.getString("url");
                    article.imgUrl = obj.getString("urlToImage");
                    // Read the publish time as UTC and convert it to local time
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date date = sdf.parse(obj.getString("publishedAt"));
                    // With a UTC+8 default zone, 03:04:05Z parses as UTC and is formatted back as
                    // 11:04:05 with the literal Z still appended. That local text goes to
                    // DateTime.toDate with the same pattern.
                    sdf.setTimeZone(TimeZone.getDefault());
                    article.date = DateTime.toDate(sdf.format(date), "yyyy-MM-dd'T'HH:mm:ss'Z'");
                    article.content = obj.getString("content");

                    list.add(article);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Plain holder filled by parse. cacheImage starts null and is set by the image fetch callback.
     */
    class Article {
        String source;
        String title;
        String author;
        String desc;
        String url;
        String imgUrl;
        Date date;
        String content;

        Bitmap cacheImage;
    }

    /**
     * Binds Article rows. The resource id passed to the superclass is 0 because getView inflates
     * headlines_row itself.
     */
    class MyAdapter extends ArrayAdapter {
        private Context _context;
        private List<Article> _articles;

        public MyAdapter(Context context, List<Article> articles) {
            super(context, 0, articles);
            _context = context;
            _articles = articles;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row is inflated, and its child views are looked up once and stored in the tag;
            // recycled rows reuse them.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) _context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.headlines_row, null);

                viewHolder = new ViewHolder();
                viewHolder.lblTitle = convertView
                        .findViewById(R.id.lblTitle);
                viewHolder.lblDesc = convertView
                        .findViewById(R.id.lblDesc);
                viewHolder.lblDate = convertView
                        .findViewById(R.id.lblDate);
                viewHolder.img = convertView
                        .findViewById(R.id.img);

                convertView.setTag(viewHolder);
            } else
                viewHolder = (ViewHolder) convertView.getTag();

            final Article article = _articles.get(position);
            viewHolder.lblTitle.setText(article.title);
            String elapsedTime;
            // A JSON null reaches here as the text "null", which shows as an empty description.
            if (!article.desc.equals("null"))
                viewHolder.lblDesc.setText(article.desc);
            else
                viewHolder.lblDesc.setText("");


            if (article.imgUrl != null && !article.imgUrl.equals("null")) {
                // A URL that starts with // gets the http: scheme. The change is written back to
                // the article, so later binds skip this step.
                if (!article.imgUrl.startsWith("http"))
                    article.imgUrl = "http:" + article.imgUrl;

                // Passes the article's cached bitmap along with the URL. The callback stores the
                // fetched bitmap on the article for later binds of the same article.
                new ImageFetcher(_context).fetch(viewHolder.img, null, article.imgUrl, article.cacheImage, new ImageFetcher.OnImageFetchListener() {
                    @Override
                    public void onImageFetched(ImageView imageView, Bitmap bitmap, String imageURL) {
                        article.cacheImage = bitmap;
                    }
                });
            } else {
                // A recycled row drops the image of the article it showed before.
                viewHolder.img.setImageDrawable(null);
            }

            DateTime.TimeSpan timeSpan = DateTime.getElapsedTime(article.date);
            // Minutes are the fallback, and days win over hours. For example, 1 day 3 hours shows
            // the day text with 1, 0 days 2 hours 10 minutes shows the hour text with 2, and 45
            // minutes shows 45.
            elapsedTime = String.format(_context.getString(R.string.headlines_elapsed_min), timeSpan.minute);
            if (timeSpan.day > 0)
                elapsedTime = String.format(_context.getString(R.string.headlines_elapsed_day), timeSpan.day);
            else if (timeSpan.hour > 0)
                elapsedTime = String.format(_context.getString(R.string.headlines_elapsed_hour), timeSpan.hour);
            viewHolder.lblDate.setText(elapsedTime);

            return convertView;
        }

        private class ViewHolder {
            TextView lblTitle;
            TextView lblDesc;
            TextView lblDate;
            ImageView img;
        }
    }
}
