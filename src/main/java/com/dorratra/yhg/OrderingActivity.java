/*
 * Lets the signed-in cargo owner fill in and submit a freight order: origin, destination, cargo
 * name, type, weight, proportion, load and unload dates, and freight. onCreate reads the stored
 * user JSON and up to four optional JSON extras, and flushData uses them to pre-fill the form.
 * Each picker screen is started with startActivityForResult, and onActivityResult writes its
 * result into the shared arrays, fields and validity flags. checkState recomputes the typed-field
 * flags and recolours the OK button. ok_click gates orderCreate, which posts the form as JSON; the
 * HTTP callback forwards the reply to mHandler, which reads its status.
 */
package com.dorratra.yhg;

import com.dorratra.yhg.config.ConfigInfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorratra.yhg.common.AddressUtils;
import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.common.HttpUtil;
import com.dorratra.yhg.common.InfoKeeper;
import com.dorratra.yhg.common.TimeActivity;
import com.dorratra.yhg.view.TopView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderingActivity extends Activity {
    /**
     * Request codes passed to startActivityForResult so onActivityResult can tell which picker
     * returned; they must stay distinct from each other.
     */
    private static final int RequestCode_to_ChooseGoodsActivity = 101;
    private static final int RequestCode_to_origin = 102;
    private static final int RequestCode_to_destination = 103;
    private static final int RequestCode_to_goodsType = 104;
    private static final int RequestCode_to_goodsstart = 105;
    private static final int RequestCode_to_goodsunload = 106;
    private static final int RequestCode_to_scale = 107;

    /**
     * Message code for the create-order reply; orderCreate copies it into _what, and mHandler
     * switches on it.
     */
    private static final int Handler_Message_orderCreate_ok = 201;

    private TopView topView;
    private Button okButton;

    /**
     * Goods-source chooser row; onCreate hides it when the caller already supplied goodsInfo or
     * autoInfo.
     */
    private LinearLayout goodsChooseLinearLayout;
    /**
     * Company name/address rows for the signed-in user; flushData hides them unless the user type
     * is a company type.
     */
    private LinearLayout goods_moreLayout;
    /**
     * Company rows for the carrier side; hidden when truckInfo or priceInfo describes a
     * non-company user.
     */
    private LinearLayout truck_moreLayout;

    // 目的地
    private TextView destinationTextView;
    // 出发地
    private TextView originTextView;
    private EditText goodsNameEditText;
    private EditText goodsPriceEditText;

    /**
     * Shows _scale, which is the value actually sent as proportion.
     */
    private TextView scaleTextView;
    // 货物重量
    private EditText goodsWeightTextView;
    // 装货时间
    private TextView goodsTimeTextView;
    // 预计到达时间
    private TextView goodsUnloadTextView;
    // 货物类型
    private TextView typeTextView;

    /**
     * Unit label switched by price_type_click between per-ton and whole-truck wording.
     */
    private TextView priceUnitTextView;

    /**
     * Carrier contact shown on screen, filled from truckInfo or priceInfo; orderCreate reads these
     * texts back as the carrier fields.
     */
    private TextView t_nameTextView;
    private TextView t_phoneTextView;
    private TextView t_comTextView;
    private TextView t_addrTextView;

    /**
     * Signed-in user's own details, filled in flushData and sent by orderCreate as the client
     * fields.
     */
    private TextView g_nameTextView;
    private TextView g_phoneTextView;
    private TextView g_comTextView;
    private TextView g_addrTextView;

    /**
     * Origin and destination arrow icons; cannot_op_goods hides them to show that those fields are
     * locked.
     */
    private ImageView destinationImageView;
    private ImageView originImageView;
    private ImageView pricetypeImageView;

    /**
     * Label of the goods-source button; it reads as choose or clear, matching _can_op_goods.
     */
    private TextView op_txt;

    /**
     * Validity flags checked by ok_click and checkState. Origin, destination, type and the two
     * dates become true when a value is picked or pre-filled. Name, weight and price are
     * recomputed from the text on every checkState call.
     */
    private boolean originState = false;
    private boolean destinaState = false;
    private boolean nameState = false;
    private boolean typeState = false;
    private boolean weightState = false;
    private boolean timeState = false;
    private boolean unloadState = false;
    private boolean priceState = false;

    /**
     * Cleared while a date picker is open and restored in onActivityResult, so no second picker
     * can be started before the first one returns.
     */
    private boolean _canOp = true;
    /**
     * False once a goods source is loaded. Origin and destination then cannot be picked, and
     * goodsChoose_click clears the source instead of opening the chooser.
     */
    private boolean _can_op_goods = true;
    /**
     * Price mode: false means a per-ton price capped at 10000, true means a whole-truck price
     * capped at 200000. It is sent as freightType 1 or 2.
     */
    private boolean _allTruck = false;

    /**
     * Province, city and district in that order; an empty string means not chosen. Both arrays are
     * sent as the from/to address fields.
     */
    private String[] origins = { "", "", "" };
    private String[] destinations = { "", "", "" };
    private String _carTypeId = "";
    /**
     * Default proportion for a fresh form; cleanGoodsInfo restores it.
     */
    private String _scale = "1:1";
    /**
     * Non-empty only when priceInfo was supplied; orderCreate sends it as carUserId unless
     * truckInfo overrides it.
     */
    private String _quoteUserId = ""; // 抢单车主ID

    /**
     * -1 means no cargo type chosen; it is passed to the type picker as the string "-1" and sent
     * as cargoTypeId.
     */
    private int _cargoTypeId = -1;

    /**
     * Optional inputs: priceInfo is a quote, goodsInfo and autoInfo describe a cargo source,
     * truckInfo describes a truck, and userInfo is the signed-in user.
     */
    private JSONObject priceInfo = null;
    private JSONObject goodsInfo = null;
    private JSONObject autoInfo = null;
    private JSONObject truckInfo = null;
    private JSONObject userInfo = null;

    /**
     * Attached to the name, weight and price EditTexts, so typing and the setText calls in
     * flushData both rerun checkState.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // nothing to do
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nothing to do
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Revalidates the whole form after each edit, keeping the flags and the button colour
            // in step with the text.
            checkState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the platform rejects the
        // feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.ordering);

        // Views must be bound first, because cannot_op_goods and flushData below write to them.
        initView();

        try {
            // Any JSONException in this block, including a bad stored user string, skips the
            // remaining extras and flushData, leaving the form unfilled.
            String data = InfoKeeper.getData("userInfo");
            this.userInfo = new JSONObject(data);

            Bundle b = getIntent().getExtras();
            if (b != null) {
                if (b.containsKey("truckInfo")) {
                    String truckInfoStr = b.getString("truckInfo");
                    truckInfo = new JSONObject(truckInfoStr);
                }
                // A goods source passed in by the caller locks the route and cargo name, just as
                // one picked through the chooser does.
                if (b.containsKey("goodsInfo")) {
                    String goodsInfoStr = b.getString("goodsInfo");
                    goodsInfo = new JSONObject(goodsInfoStr);

                    goodsChooseLinearLayout.setVisibility(View.GONE);
                    cannot_op_goods();
                }
                // autoInfo is treated like goodsInfo; when both are present, flushData and
                // orderCreate let autoInfo's values win.
                if (b.containsKey("autoInfo")) {
                    String autoInfoStr = b.getString("autoInfo");
                    this.autoInfo = new JSONObject(autoInfoStr);

                    goodsChooseLinearLayout.setVisibility(View.GONE);
                    cannot_op_goods();
                }
                if (b.containsKey("priceInfo")) {
                    String priceInfoStr = b.getString("priceInfo");
                    priceInfo = new JSONObject(priceInfoStr);
                }
            }
            // Called only after all extras are parsed, because each block in flushData depends on
            // which objects are non-null.
            flushData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds every view once and wires the back button; it has to run before anything touches the
     * fields.
     */
    private void initView() {
        topView = (TopView) findViewById(R.id.ordering_top);
        topView.setTitle(getResources().getString(R.string.ordering));
        topView.setLeftShow(R.drawable.back_button);
        topView.setLeftOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells the caller that no order was placed.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        okButton = (Button) findViewById(R.id.ordering_ok);

        goodsChooseLinearLayout = (LinearLayout) findViewById(R.id.ordering_body_goodsInfo_op);
        goods_moreLayout = (LinearLayout) findViewById(R.id.ordering_body_goods_moreLayout);
        truck_moreLayout = (LinearLayout) findViewById(R.id.ordering_body_truck_moreLayout);

        // 目的地
        destinationTextView = (TextView) findViewById(R.id.ordering_body_destination_txt);
        // 出发地
        originTextView = (TextView) findViewById(R.id.ordering_body_origin_txt);
        goodsNameEditText = (EditText) findViewById(R.id.ordering_body_goodsInfo_goods_txt);
        goodsNameEditText.addTextChangedListener(this.textWatcher);
        scaleTextView = (TextView) findViewById(R.id.ordering_body_goodsInfo_scale_txt);
        goodsWeightTextView = (EditText) findViewById(R.id.ordering_body_goodsInfo_weight_txt);
        goodsWeightTextView.addTextChangedListener(this.textWatcher);
        goodsUnloadTextView = (TextView) findViewById(R.id.ordering_body_goodsInfo_unload_txt);
        typeTextView = (TextView) findViewById(R.id.ordering_body_goodsInfo_type_txt);
        goodsTimeTextView = (TextView) findViewById(R.id.ordering_body_goodsInfo_start_txt);
        goodsPriceEditText = (EditText) findViewById(R.id.ordering_body_goodsInfo_price_txt);
        goodsPriceEditText.addTextChangedListener(this.textWatcher);

        t_nameTextView = (TextView) findViewById(R.id.ordering_body_truck_name_txt);
        t_phoneTextView = (TextView) findViewById(R.id.ordering_body_truck_phone_txt);
        t_comTextView = (TextView) findViewById(R.id.ordering_body_truck_com_txt);
        t_addrTextView = (TextView) findViewById(R.id.ordering_body_truck_addr_txt);

        g_nameTextView = (TextView) findViewById(R.id.ordering_body_goods_name_txt);
        g_phoneTextView = (TextView) findViewById(R.id.ordering_body_goods_phone_txt);
        g_comTextView = (TextView) findViewById(R.id.ordering_body_goods_com_txt);
        g_addrTextView = (TextView) findViewById(R.id.ordering_body_goods_addr_txt);

        priceUnitTextView = (TextView) findViewById(R.id.ordering_body_goodsInfo_price_unit);

        destinationImageView = (ImageView) findViewById(R.id.ordering_body_destination_img_canop);
        originImageView = (ImageView) findViewById(R.id.ordering_body_origin_img_canop);
        pricetypeImageView = (ImageView) findViewById(R.id.ordering_body_goodsInfo_price_type);
        op_txt = (TextView) findViewById(R.id.ordering_body_goodsInfo_op_txt);
    }

    /**
     * Pre-fills the form from userInfo, then goodsInfo, autoInfo, truckInfo and priceInfo, in that
     * order; later blocks overwrite shared fields. For example, the price box takes goodsInfo's
     * freight, then truckInfo's freight, and finally priceInfo's quote. A missing key throws and
     * skips all later blocks.
     */
    private void flushData() {
        try {
            String realName = userInfo.getString("realName");
            this.g_nameTextView.setText(realName);
            String mobile = userInfo.getString("mobile");
            this.g_phoneTextView.setText(mobile);
            // Company users (either company user type) show company name and full address; other
            // users have that section hidden.
            int userType = userInfo.getInt("userType");
            if (userType == ConfigInfo.UserType_company || userType == ConfigInfo.UserType_company_admin) {
                String companyName = userInfo.getString("companyName");
                this.g_comTextView.setText(companyName);
                String province = userInfo.getString("province");
                String city = userInfo.getString("city");
                String district = userInfo.getString("district");
                String address = userInfo.getString("address");
                String addressShow = AddressUtils.addressShow(province, city, district, address);
                this.g_addrTextView.setText(addressShow);
            } else {
                this.goods_moreLayout.setVisibility(View.GONE);
            }

            // Fields taken from a goods source are marked valid without checking; name, weight and
            // price are validated later by checkState.
            if (goodsInfo != null) {
                origins[0] = goodsInfo.getString("provinceFrom");
                origins[1] = goodsInfo.getString("cityFrom");
                origins[2] = goodsInfo.getString("districtFrom");
                String from = AddressUtils.addressShow_pcd(origins[0], origins[1], origins[2]);
                this.originTextView.setText(from);
                this.originState = true;

                destinations[0] = goodsInfo.getString("provinceTo");
                destinations[1] = goodsInfo.getString("cityTo");
                destinations[2] = goodsInfo.getString("districtTo");
                String to = AddressUtils.addressShow_pcd(destinations[0], destinations[1], destinations[2]);
                this.destinationTextView.setText(to);
                this.destinaState = true;

                String cargoName = goodsInfo.getString("cargoName");
                goodsNameEditText.setText(cargoName);

                // A null cargoTypeId leaves _cargoTypeId at -1. typeState turns true only when
                // InfoKeeper returns a non-empty display name for the id.
                if (!goodsInfo.isNull("cargoTypeId")) {
                    this._cargoTypeId = goodsInfo.getInt("cargoTypeId");
                    String goodsTypeShowByIds = InfoKeeper.getGoodsTypeShowByIds(this._cargoTypeId + "");
                    this.typeTextView.setText(goodsTypeShowByIds);
                    if (!"".equals(goodsTypeShowByIds)) {
                        typeState = true;
                    }
                }
                String weightTon = CommonUtils.getString(goodsInfo, "weightTon");
                this.goodsWeightTextView.setText(weightTon);

                this._scale = goodsInfo.getString("proportion");
                this.scaleTextView.setText(_scale);

                // Times arrive as long values and are shown as year-month-day text; that text is
                // what orderCreate later sends as loadDate and arrivalDate.
                long loadCargoAbleTime = goodsInfo.getLong("loadCargoAbleTime");
                this.goodsTimeTextView.setText(CommonUtils.getTimeShow_ymd(loadCargoAbleTime));
                this.timeState = true;

                long arriveTime = goodsInfo.getLong("arriveTime");
                this.goodsUnloadTextView.setText(CommonUtils.getTimeShow_ymd(arriveTime));
                unloadState = true;

                String freight = CommonUtils.getString(goodsInfo, "freight");
                this.goodsPriceEditText.setText(freight);
            }

            // Same field mapping as the goodsInfo block, so it overwrites anything goodsInfo set.
            if (autoInfo != null) {
                origins[0] = autoInfo.getString("provinceFrom");
                origins[1] = autoInfo.getString("cityFrom");
                origins[2] = autoInfo.getString("districtFrom");
                String from = AddressUtils.addressShow_pcd(origins[0], origins[1], origins[2]);
                this.originTextView.setText(from);
                this.originState = true;

                destinations[0] = autoInfo.getString("provinceTo");
                destinations[1] = autoInfo.getString("cityTo");
                destinations[2] = autoInfo.getString("districtTo");
                String to = AddressUtils.addressShow_pcd(destinations[0], destinations[1], destinations[2]);
                this.destinationTextView.setText(to);
                this.destinaState = true;

                String cargoName = autoInfo.getString("cargoName");
                goodsNameEditText.setText(cargoName);

                if (!autoInfo.isNull("cargoTypeId")) {
                    this._cargoTypeId = autoInfo.getInt("cargoTypeId");
                    String goodsTypeShowByIds = InfoKeeper.getGoodsTypeShowByIds(this._cargoTypeId + "");
                    this.typeTextView.setText(goodsTypeShowByIds);
                    if (!"".equals(goodsTypeShowByIds)) {
                        typeState = true;
                    }
                }

                String weightTon = autoInfo.getString("weightTon");
                this.goodsWeightTextView.setText(weightTon);

                this._scale = autoInfo.getString("proportion");
                this.scaleTextView.setText(_scale);

                long loadCargoAbleTime = autoInfo.getLong("loadCargoAbleTime");
                this.goodsTimeTextView.setText(CommonUtils.getTimeShow_ymd(loadCargoAbleTime));
                this.timeState = true;

                long arriveTime = autoInfo.getLong("arriveTime");
                this.goodsUnloadTextView.setText(CommonUtils.getTimeShow_ymd(arriveTime));
                unloadState = true;

                String freight = CommonUtils.getString(autoInfo, "freight");
                goodsPriceEditText.setText(freight);
            }

            // Truck offer: fills the freight and the carrier contact, and shows company details
            // only for company user types.
            if (truckInfo != null) {
                String freight = CommonUtils.getString(truckInfo, "freight");
                this.goodsPriceEditText.setText(freight);

                String contactPerson = CommonUtils.getString(truckInfo, "contactPerson");
                this.t_nameTextView.setText(contactPerson);

                String contactMobile = CommonUtils.getString(truckInfo, "contactMobile");
                this.t_phoneTextView.setText(contactMobile);

                int userTypeT = truckInfo.getInt("userType");
                if (userTypeT == ConfigInfo.UserType_company || userTypeT == ConfigInfo.UserType_company_admin) {
                    String companyName = truckInfo.getString("companyName");
                    this.t_comTextView.setText(companyName);
                    String province = truckInfo.getString("companyProvince");
                    String city = truckInfo.getString("companyCity");
                    String district = truckInfo.getString("companyDistrict");
                    String address = truckInfo.getString("companyAddress");
                    String addressShow = AddressUtils.addressShow(province, city, district, address);
                    this.t_addrTextView.setText(addressShow);
                } else {
                    this.truck_moreLayout.setVisibility(View.GONE);
                }
            }

            // A quote from a truck owner supplies the carrier contact and replaces the price with
            // the quoted amount; user types 1 and 6 show company details.
            if (priceInfo != null) {
                // 车主信息
                String quoteRealName = priceInfo.getString("realName");
                this.t_nameTextView.setText(quoteRealName);

                // Kept so orderCreate can send the quoting user as carUserId.
                this._quoteUserId = priceInfo.getString("quoteUserId");

                String quoteMobile = priceInfo.getString("mobile");
                this.t_phoneTextView.setText(quoteMobile);

                int quoteUserType = priceInfo.getInt("userType");
                if (quoteUserType == 1 || quoteUserType == 6) {
                    String companyName = priceInfo.getString("companyName");
                    this.t_comTextView.setText(companyName);
                    String province = priceInfo.getString("province");
                    String city = priceInfo.getString("city");
                    String district = priceInfo.getString("district");
                    String address = priceInfo.getString("address");
                    String addressShow = AddressUtils.addressShow(province, city, district, address);
                    this.t_addrTextView.setText(addressShow);
                } else {
                    this.truck_moreLayout.setVisibility(View.GONE);
                }

                String quote = CommonUtils.getString(priceInfo, "quote");
                this.goodsPriceEditText.setText(quote);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // okButtons
        checkState();
    }

    /**
     * Undoes a chosen goods source: clears goodsInfo, the route, name, type, weight, proportion
     * and dates, and unlocks the route and name fields. The price, autoInfo and the carrier
     * details are left as they are.
     */
    private void cleanGoodsInfo() {
        this.goodsInfo = null;
        this.origins[0] = "";
        this.origins[1] = "";
        this.origins[2] = "";
        this.originTextView.setText("");
        this.originState = false;

        this.destinations[0] = "";
        this.destinations[1] = "";
        this.destinations[2] = "";
        this.destinationTextView.setText("");
        this.destinaState = false;

        goodsNameEditText.setText("");
        this._cargoTypeId = -1;
        this.typeTextView.setText("");
        this.typeState = false;
        this.goodsWeightTextView.setText("");
        this.scaleTextView.setText("");
        this._scale = "1:1"; // 回到新表单的比例
        this.goodsTimeTextView.setText("");
        this.timeState = false;
        this.goodsUnloadTextView.setText("");
        this.unloadState = false;

        goodsNameEditText.setEnabled(true);
        originImageView.setVisibility(View.VISIBLE);
        destinationImageView.setVisibility(View.VISIBLE);

        // okButtons
        checkState();
        // Set only after checkState, so the next goodsChoose_click opens the chooser again.
        this._can_op_goods = true;
        this.op_txt.setText("选择货源");
    }

    /**
     * The same button opens the goods chooser when goods are editable, and clears the loaded
     * source when they are locked.
     */
    public void goodsChoose_click(View view) {
        if (this._can_op_goods) {
            Intent intent = new Intent(this, ChooseGoodsActivity.class);
            startActivityForResult(intent, RequestCode_to_ChooseGoodsActivity);
        } else {
            cleanGoodsInfo();
        }
    }

    /**
     * Checks the flags in a fixed order and shows the message for the first one that fails;
     * orderCreate runs only when all eight pass. The name, weight and price flags reflect the last
     * checkState call.
     */
    public void ok_click(View view) {
        if (!originState) {
            CommonUtils.showToast(this, "请选择出发地地址！");
        } else if (!destinaState) {
            CommonUtils.showToast(this, "请选择目的地地址！");
        } else if (!nameState) {
            CommonUtils.showToast(this, "请正确输入货物名称！");
        } else if (!typeState) {
            CommonUtils.showToast(this, "请选择货物类别！");
        } else if (!weightState) {
            CommonUtils.showToast(this, "请正确输入货物重量！");
        } else if (!timeState) {
            CommonUtils.showToast(this, "请选择装货日期！");
        } else if (!unloadState) {
            CommonUtils.showToast(this, "请选择卸货日期！");
        } else if (!priceState) {
            CommonUtils.showToast(this, "请正确输入运价！");
        } else if (originState && destinaState && typeState && nameState &&
                weightState && timeState && unloadState && priceState) {
            orderCreate();
        } else {
            CommonUtils.showToast(this, "请完整录入下单信息后再“确认下单”");
        }
    }

    /**
     * Each branch reads data only when resultCode is RESULT_OK, since a cancelled picker may
     * return no Intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RequestCode_to_ChooseGoodsActivity:
                if (resultCode == RESULT_OK) {
                    try {
                        // The chosen source is locked before flushData runs, so the pre-filled
                        // route and name cannot then be edited; the label switches to the clear
                        // action.
                        String info = data.getStringExtra("info");
                        this.goodsInfo = new JSONObject(info);
                        cannot_op_goods();
                        flushData();
                        this.op_txt.setText("清除货源");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case RequestCode_to_origin:
                if (resultCode == RESULT_OK) {
                    // The picker returns the three address parts separately; they are stored for
                    // orderCreate and for pre-selecting the next picker.
                    String province = data.getStringExtra("province");
                    String city = data.getStringExtra("city");
                    String district = data.getStringExtra("district");
                    origins[0] = province;
                    origins[1] = city;
                    origins[2] = district;
                    this.originTextView.setText(CommonUtils.addressShow(province, city, district));
                    this.originState = true;
                    checkState();
                }
                break;

            case RequestCode_to_destination:
                if (resultCode == RESULT_OK) {
                    String province = data.getStringExtra("province");
                    String city = data.getStringExtra("city");
                    String district = data.getStringExtra("district");
                    destinations[0] = province;
                    destinations[1] = city;
                    destinations[2] = district;
                    destinationTextView.setText(CommonUtils.addressShow(province, city, district));
                    this.destinaState = true;
                    checkState();
                }
                break;

            case RequestCode_to_goodsType:
                if (resultCode == RESULT_OK) {
                    try {
                        // An empty type string blanks the label and resets the id to -1; otherwise
                        // the name and id are read from the returned JSON.
                        String typeStr = data.getStringExtra("type");
                        String show;
                        if ("".equals(typeStr)) {
                            show = "";
                            this._cargoTypeId = -1;
                        } else {
                            show = new JSONObject(typeStr).getString("name");
                            this._cargoTypeId = new JSONObject(typeStr).getInt("id");
                            typeState = true;
                        }
                        typeTextView.setText(show);
                        checkState();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case RequestCode_to_goodsstart:
                if (resultCode == RESULT_OK) {
                    // Only the formatted date text is kept; -1 is used for any part the picker did
                    // not return.
                    int year = data.getIntExtra("year", -1);
                    int month = data.getIntExtra("month", -1);
                    int day = data.getIntExtra("day", -1);
                    this.goodsTimeTextView.setText(CommonUtils.timeShow(year, month, day));
                    this.timeState = true;
                    checkState();
                }
                // Restored whether or not a date was picked, so a cancelled picker does not leave
                // the form locked.
                this._canOp = true;
                break;

            case RequestCode_to_goodsunload:
                if (resultCode == RESULT_OK) {
                    int year = data.getIntExtra("year", -1);
                    int month = data.getIntExtra("month", -1);
                    int day = data.getIntExtra("day", -1);
                    this.goodsUnloadTextView.setText(CommonUtils.timeShow(year, month, day));
                    this.unloadState = true;
                    checkState();
                }
                this._canOp = true;
                break;

            case RequestCode_to_scale:
                if (resultCode == RESULT_OK) {
                    try {
                        String info = data.getStringExtra("info");
                        // The picker returns JSON, and only its name becomes the new proportion.
                        this._scale = new JSONObject(info).getString("name");
                        this.scaleTextView.setText(this._scale);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Recomputes the three typed-field flags and recolours the button. A name is valid only with 1
     * to 10 characters, so an empty name or an 11-character name fails. Weight and price must pass
     * CommonUtils.checkNumberDecimalPlus, and the price also has a cap that depends on the mode.
     */
    private void checkState() {
        // 货物名
        String name = this.goodsNameEditText.getText().toString();
        int length = name.length();
        if (length <= 0 || length > 10) {
            nameState = false;
        } else {
            nameState = true;
        }
        // 货物重量
        String weight = goodsWeightTextView.getText().toString();
        weightState = CommonUtils.checkNumberDecimalPlus(weight);
        // 价格
        String price = this.goodsPriceEditText.getText().toString();
        boolean checkPrice = CommonUtils.checkNumberDecimalPlus(price);
        if (checkPrice) {
            // Parsing happens only after the number check passes. For example, "15000" is valid in
            // whole-truck mode (cap 200000) but invalid per ton (cap 10000).
            double parseDouble = Double.parseDouble(price);
            if (_allTruck) {
                priceState = (parseDouble <= 200000.0);
            } else {
                priceState = (parseDouble <= 10000.0);
            }
        } else {
            priceState = false;
        }
        // okButton
        if (originState && destinaState && typeState && timeState && nameState &&
                weightState && timeState && unloadState && priceState) {
            // Orange only when every flag holds. The button stays clickable either way, and
            // ok_click checks the flags again.
            okButton.setBackgroundResource(R.drawable.btn_selector_orange);
        } else {
            okButton.setBackgroundResource(R.drawable.bg_btn_gray);
        }
    }

    /**
     * Locks the cargo name and the route after a goods source is loaded; type, weight, dates and
     * price stay editable.
     */
    private void cannot_op_goods() {
        this.goodsNameEditText.setEnabled(false);
        this.originImageView.setVisibility(View.INVISIBLE);
        this.destinationImageView.setVisibility(View.INVISIBLE);
        this._can_op_goods = false;
    }

    /**
     * Opens the address picker with the current choice pre-selected. Parts are passed only as a
     * non-empty prefix: for {"P", "", "D"} only the province is sent, because an empty city stops
     * the nesting.
     */
    public void origin_click(View view) {
        if (_canOp && _can_op_goods) {
            Intent intent = new Intent(this, AddressChooseActivity.class);
            if (!"".equals(origins[0])) {
                intent.putExtra("province", origins[0]);
                if (!"".equals(origins[1])) {
                    intent.putExtra("city", origins[1]);
                    if (!"".equals(origins[2])) {
                        intent.putExtra("district", origins[2]);
                    }
                }
            }
            this.startActivityForResult(intent, RequestCode_to_origin);
        }
    }

    /**
     * Same prefix rule as origin_click, applied to the destination array.
     */
    public void destination_click(View view) {
        if (_canOp && _can_op_goods) {
            Intent intent = new Intent(this, AddressChooseActivity.class);
            if (!"".equals(destinations[0])) {
                intent.putExtra("province", destinations[0]);
                if (!"".equals(destinations[1])) {
                    intent.putExtra("city", destinations[1]);
                    if (!"".equals(destinations[2])) {
                        intent.putExtra("district", destinations[2]);
                    }
                }
            }
            startActivityForResult(intent, RequestCode_to_destination);
        }
    }

    public void goodstype_click(View view) {
        if (_canOp) {
            Intent intent = new Intent(this, GoodsTypeChooseActivity.class);
            // The current id goes as a string, "-1" when none; a single, non-empty choice is
            // requested.
            intent.putExtra("cargoTypeIds", _cargoTypeId + "");
            intent.putExtra("canNull", false);
            intent.putExtra("multiSelect", false);
            startActivityForResult(intent, RequestCode_to_goodsType);
        }
    }

    public void scale_click(View view) {
        if (_canOp) {
            Intent intent = new Intent(this, ScaleChooseActivity.class);
            // Passes the current proportion so the picker can show it as selected.
            intent.putExtra("scale", this._scale);
            startActivityForResult(intent, RequestCode_to_scale);
        }
    }

    public void goodsstart_click(View view) {
        if (_canOp) {
            // Cleared before the launch so a quick second tap cannot open another picker before
            // onActivityResult restores it.
            _canOp = false;
            Intent intent = new Intent(this, TimeActivity.class);
            // The displayed date, empty when none is set, is passed as the picker's starting
            // value.
            String time = goodsTimeTextView.getText().toString().trim();
            intent.putExtra("time", time);
            startActivityForResult(intent, RequestCode_to_goodsstart);
        }
    }

    public void goodsunload_click(View view) {
        if (_canOp) {
            _canOp = false;
            Intent intent = new Intent(this, TimeActivity.class);
            String time = goodsUnloadTextView.getText().toString().trim();
            intent.putExtra("time", time);
            startActivityForResult(intent, RequestCode_to_goodsunload);
        }
    }

    /**
     * Switches between per-ton and whole-truck pricing, updates the unit label and icon, and
     * reruns checkState because the price cap changes.
     */
    public void price_type_click(View view) {
        if (_canOp) {
            this._allTruck = !_allTruck;
            if (_allTruck) { // 全车价
                priceUnitTextView.setText(R.string.unit_money);
                pricetypeImageView.setImageResource(R.drawable.baochejia);
            } else {
                priceUnitTextView.setText(R.string.unit_price);
                pricetypeImageView.setImageResource(R.drawable.yunjia);

            }
            checkState();
        }
    }

    /**
     * Builds the order JSON from the arrays, the fields and the displayed texts, then posts it.
     * Company and licence fields are added only when non-empty. A JSON or encoding error stops the
     * request, with only a stack trace printed.
     */
    private void orderCreate() {
        try {
            JSONObject jsonObject = new JSONObject();
            // 货主ID
            String userId = this.userInfo.getString("userId");
            jsonObject.put("cargoUserId", userId);
            // 货源ID
            if (this.goodsInfo != null) {
                String cargoSourceId = this.goodsInfo.getString("id");
                jsonObject.put("cargoSourceId", cargoSourceId);
            }
            if (this.autoInfo != null) {
                // When both sources are present, autoInfo's id replaces goodsInfo's, because put
                // overwrites the key.
                String cargoSourceId = this.autoInfo.getString("id");
                jsonObject.put("cargoSourceId", cargoSourceId);
            }
            // 出发地城市
            jsonObject.put("provinceFrom", this.origins[0]);
            jsonObject.put("cityFrom", this.origins[1]);
            jsonObject.put("districtFrom", this.origins[2]);
            // 目的地城市
            jsonObject.put("provinceTo", this.destinations[0]);
            jsonObject.put("cityTo", this.destinations[1]);
            jsonObject.put("districtTo", this.destinations[2]);
            // 装货时间
            String loadDate = this.goodsTimeTextView.getText().toString().trim();
            jsonObject.put("loadDate", loadDate);
            // 预计到达时间
            String arrivalDate = this.goodsUnloadTextView.getText().toString().trim();
            jsonObject.put("arrivalDate", arrivalDate);
            // 货物名称
            String cargoName = this.goodsNameEditText.getText().toString().trim();
            jsonObject.put("cargoName", cargoName);
            // 货物类别ID
            jsonObject.put("cargoTypeId", this._cargoTypeId);
            // 运价
            String freight = this.goodsPriceEditText.getText().toString().trim();
            jsonObject.put("freight", freight);
            // 运费类别 1：吨价 2:全包价
            if (this._allTruck) {
                // Freight type 2 is the whole-truck price and 1 is the per-ton price, following
                // _allTruck.
                jsonObject.put("freightType", 2);
            } else {
                jsonObject.put("freightType", 1);
            }
            // 重量
            String cargoWeightTon = this.goodsWeightTextView.getText().toString().trim();
            jsonObject.put("cargoWeightTon", cargoWeightTon);
            // 配比
            jsonObject.put("proportion", this._scale);
            // 提货联系人
            String carrierPerson = t_nameTextView.getText().toString().trim();
            jsonObject.put("carrierPerson", carrierPerson);
            // 提货联系人电话
            String carrierMobile = t_phoneTextView.getText().toString().trim();
            jsonObject.put("carrierMobile", carrierMobile);
            // 货物发送人
            String clientPerson = g_nameTextView.getText().toString().trim();
            jsonObject.put("clientPerson", clientPerson);
            // 货主电话
            String clientMobile = g_phoneTextView.getText().toString().trim();
            jsonObject.put("clientMobile", clientMobile);
            // 承运公司
            String carrierCompany = t_comTextView.getText().toString().trim();
            if (!"".equals(carrierCompany)) {
                jsonObject.put("carrierCompany", carrierCompany);
            }
            // 承运公司地址
            String carrierCompanyAddress = t_addrTextView.getText().toString().trim();
            if (!"".equals(carrierCompanyAddress)) {
                jsonObject.put("carrierCompanyAddress", carrierCompanyAddress);
            }
            // 货主公司
            String clientCompany = g_comTextView.getText().toString().trim();
            if (!"".equals(clientCompany)) {
                jsonObject.put("clientCompany", clientCompany);
            }
            // 货主公司地址
            String clientCompanyAddress = g_addrTextView.getText().toString().trim();
            if (!"".equals(clientCompanyAddress)) {
                jsonObject.put("clientCompanyAddress", clientCompanyAddress);
            }
            // 下的是车单则有抢单者ID
            if (!"".equals(this._quoteUserId)) {
                // Set from the quote first; the truckInfo block below replaces it with
                // belongUserId when a truck was passed in.
                jsonObject.put("carUserId", this._quoteUserId);
            }
            // 下的车单则有车单id
            if (truckInfo != null) {
                // 车主ID(抢单用户id)
                String carUserId = truckInfo.getString("belongUserId");
                jsonObject.put("carUserId", carUserId);
                // 车ID
                String carId = CommonUtils.getString(truckInfo, "carId");
                jsonObject.put("carId", carId);
                // 车单公司
                String carCompanyId = CommonUtils.getString(truckInfo, "belongCompanyId");
                if (!"".equals(carCompanyId)) {
                    jsonObject.put("carCompanyId", carCompanyId);
                }
                // 车牌号头
                String licensePlateHead = CommonUtils.getString(truckInfo, "licensePlateHead");
                jsonObject.put("licensePlateHead", licensePlateHead);
                // 车牌号尾
                String licensePlateTail = CommonUtils.getString(truckInfo, "licensePlateTail");
                if (!"".equals(licensePlateTail)) {
                    jsonObject.put("licensePlateTail", licensePlateTail);
                }
                // 车总重
                String carWeightTon = truckInfo.getString("weightTon");
                jsonObject.put("carWeightTon", carWeightTon);
                // 车类别
                String carTypeId = truckInfo.getString("carTypeId");
                jsonObject.put("carTypeId", carTypeId);
                // 车货箱
                String carSpaceStere = truckInfo.getString("spaceStere");
                jsonObject.put("carSpaceStere", carSpaceStere);
                String carLength = CommonUtils.getString(truckInfo, "carLength");
                if (!"".equals(carLength)) {
                    jsonObject.put("carLength", carLength);
                }
            }

            // The body is sent as UTF-8 text. Earlier requests for this context are cancelled
            // first, so only this post's reply reaches the handler.
            HttpEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
            HttpUtil.cancelRequests(getBaseContext());
            // Set before posting because the shared response handler copies _what into the message
            // it sends.
            _what = Handler_Message_orderCreate_ok;
            HttpUtil.post(getBaseContext(), ConfigInfo.method_orderCreate, entity,
                    asyncHttpResponseHandler);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Message code that asyncHttpResponseHandler puts on each reply; it is read when the reply
     * arrives, not when the request is sent.
     */
    public int _what = Handler_Message_orderCreate_ok;
    /**
     * Forwards a successful body as a String to mHandler under the current _what; a network
     * failure only shows the connect_failed toast, and the form stays open.
     */
    private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String content) {
            Message message = mHandler.obtainMessage();
            message.what = _what;
            message.obj = content;
            mHandler.sendMessage(message);
        }

        @Override
        public void onFailure(Throwable error) {
            CommonUtils.showToast(OrderingActivity.this, getResources().getString(
                    R.string.connect_failed));
        }
    };

    /**
     * Handles the create-order reply. A status of 200 shows success, returns RESULT_OK and closes
     * the screen; any other status goes to CommonUtils.showErr. A body that is not JSON only
     * prints a stack trace.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case Handler_Message_orderCreate_ok:
                        JSONObject resObj = new JSONObject((String) msg.obj);
                        if (resObj.getInt("status") == 200) {
                            CommonUtils.showToast(OrderingActivity.this, "下单成功。");
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            CommonUtils.showErr(OrderingActivity.this, resObj);
                        }
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
}
