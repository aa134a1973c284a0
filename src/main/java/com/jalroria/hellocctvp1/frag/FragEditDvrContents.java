/*
 * Holds the add or edit form for one DVR. onCreate reads the arguments, onCreateView inflates the
 * layout, and onActivityCreated fills the views and records a snapshot of the values. The host
 * then calls checkChangeData to see whether anything changed, checkInputData to validate and
 * saveContents to write the database row. The P2P button asks the host through SavedCallback to
 * run a scan, and the host hands the result back through setP2PContents, so setCallback has to be
 * called before that button is pressed.
 */
package com.jalroria.hellocctvp1.frag;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.jalroria.common.Common_SpinnerAdapter;
import com.jalroria.common.DialogUtils;
import com.jalroria.common.DvrInfo;
import com.jalroria.common.EncryptionDBManager;
import com.jalroria.common.NLog;
import com.jalroria.common.Properties;
import com.jalroria.common.Utils;
import com.jalroria.hellocctvp1.MDSILib;
import com.jalroria.hellocctvp1.R;

import java.util.Arrays;

/**
 * Form to add a DVR or edit a stored one (argument EditType, and DvrInfo when editing). The host
 * checks and saves it through checkInputData and saveContents.
 */
public class FragEditDvrContents extends Fragment {
    private static final String LOG_TAG = "FragEditDvrContents";
    private View rootView = null;
    private int editType = 0;
    private DvrInfo dvrInfo = null;

    private Spinner modelSpinner;
    private EditText nameEdit, addressEdit, portEdit, idEdit, passwordEdit;
    private CheckBox autoLoginCheck;
    private Button p2pButton;

    /**
     * Spinner positions match this array's indexes, so a stored model is selected by its ordinal,
     * and getModel reads the array at the selected position.
     */
    private MDSILib.MDSIModelID[] models = MDSILib.MDSIModelID.values();
    /**
     * An empty string means there is no scan result; until it is not empty, showP2P leaves the
     * button's own text.
     */
    private String p2pContents = "";

    /**
     * The form's values just after loading, to tell whether anything was changed.
     */
    private String[] loadedValues = null;

    /**
     * Implemented by the host; getP2PContentsCb is called from the P2P button's click.
     */
    public interface SavedCallback {
        public void savedCb();

        public void getP2PContentsCb();
    }

    private SavedCallback callback;

    private void initViews() {
        modelSpinner = (Spinner) rootView.findViewById(R.id.spdvrtype);
        nameEdit = (EditText) rootView.findViewById(R.id.etdvrname);
        addressEdit = (EditText) rootView.findViewById(R.id.etdvrip);
        portEdit = (EditText) rootView.findViewById(R.id.etdvrport);
        idEdit = (EditText) rootView.findViewById(R.id.etdvrid);
        passwordEdit = (EditText) rootView.findViewById(R.id.etdvrpwd);
        autoLoginCheck = (CheckBox) rootView.findViewById(R.id.cbautologin);
        p2pButton = (Button) rootView.findViewById(R.id.btnp2pscan);

        String[] names = new String[models.length];
        for (int i = 0; i < models.length; i++) {
            names[i] = getString(models[i].getName());
        }
        modelSpinner.setAdapter(new Common_SpinnerAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, names));

        // Only an edit with a DvrInfo copies stored values in; an add leaves the layout's fields
        // and the spinner's default position.
        if (editType == Properties.DrvEditType.EditDrv.type() && dvrInfo != null) {
            MDSILib.MDSIModelID model = Utils.getMDSIDvrModel(getActivity(), dvrInfo.DvrType);
            // A stored type that maps to no model leaves the spinner where it is.
            if (model != null) {
                modelSpinner.setSelection(model.ordinal());
            }
            nameEdit.setText(dvrInfo.DvrName);
            addressEdit.setText(dvrInfo.DvrIp);
            portEdit.setText(dvrInfo.DvrPort);
            idEdit.setText(dvrInfo.DvrId);
            passwordEdit.setText(dvrInfo.DvrPwd);
            // Auto login is stored as the string "1"; anything else, null included, leaves the box
            // unchecked.
            autoLoginCheck.setChecked("1".equals(dvrInfo.AutoLogin));
            if (dvrInfo.p2pContents != null) {
                p2pContents = dvrInfo.p2pContents;
            }
        }
        showP2P();

        modelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showP2P();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        p2pButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.getP2PContentsCb();
            }
        });

        // The snapshot is taken last, after the stored values are in, so an edit form the user has
        // not touched compares equal and checkChangeData returns false.
        loadedValues = getValues();
    }

    /**
     * The P2P scan is offered only for a model with P2P service; it shows the scanned text once
     * there is one.
     */
    private void showP2P() {
        p2pButton.setVisibility(getModel().getP2PService() ? View.VISIBLE : View.GONE);
        if (!"".equals(p2pContents)) {
            p2pButton.setText(p2pContents);
        }
    }

    private MDSILib.MDSIModelID getModel() {
        return models[modelSpinner.getSelectedItemPosition()];
    }

    /**
     * Model name, name, address, port, id, password, auto login ("1" or "0") and P2P contents.
     */
    private String[] getValues() {
        // checkInputData and saveContents read this array by index, so this order is the order of
        // the database arguments. Every text except the password is trimmed, so spaces around a
        // password are kept.
        return new String[] {
                getString(getModel().getName()),
                nameEdit.getText().toString().trim(),
                addressEdit.getText().toString().trim(),
                portEdit.getText().toString().trim(),
                idEdit.getText().toString().trim(),
                passwordEdit.getText().toString(),
                autoLoginCheck.isChecked() ? "1" : "0",
                p2pContents };
    }

    public boolean checkChangeData() {
        return !Arrays.equals(loadedValues, getValues());
    }

    /**
     * Shows what is wrong and returns false when a needed field is empty, the port is not a number
     * or another DVR already has the name.
     */
    public boolean checkInputData() {
        String[] v = getValues();
        String message = null;

        // The checks run in form order and only the first failure is reported: a name of Shop with
        // an empty address yields the address message even if the port is also wrong.
        if ("".equals(v[1])) {
            message = "Enter the DVR name.";
        } else if ("".equals(v[2])) {
            message = "Enter the DVR address.";
        } else if ("".equals(v[3])) {
            message = "Enter the port.";
        } else if (!isNumber(v[3])) {
            message = "The port must be a number.";
        } else if ("".equals(v[4])) {
            message = "Enter the user ID.";
        } else {
            // When editing, the DVR's own row holds its unchanged name.
            int own = (editType == Properties.DrvEditType.EditDrv.type() && v[1].equals(dvrInfo.DvrName)) ? 1 : 0;
            // Editing Shop without renaming it finds one row, its own, and 1 > 1 is false, so the
            // check passes. Renaming it to a name another DVR holds finds one row with own at 0,
            // and 1 > 0 fails.
            if (EncryptionDBManager.getInstance(getActivity().getApplicationContext()).getCountSelectDVRName(v[1]) > own) {
                message = "A DVR with this name already exists.";
            }
        }

        if (message != null) {
            NLog.d(LOG_TAG, "FragEditDvrContents checkInputData > %s", message);
            // The dialog shows the message and the method returns false at once, so the host keeps
            // the form open.
            DialogUtils.DialogOK(getActivity(), R.string.caution, message);
            return false;
        }
        return true;
    }

    /**
     * The port is read with Integer.parseInt wherever it is used, so it must parse.
     */
    private static boolean isNumber(String text) {
        try {
            // parseInt accepts a leading minus, so "-1" passes, while a value past the int range
            // such as 99999999999 fails just as text does.
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public void saveContents() {
        String[] v = getValues();
        EncryptionDBManager dbManager = EncryptionDBManager.getInstance(getActivity().getApplicationContext());

        if (editType == Properties.DrvEditType.EditDrv.type()) {
            NLog.d(LOG_TAG, "FragEditDvrContents saveContents > updateDvrInfo pKey = %s", dvrInfo.pKey);
            // The channel setting, the add/modify flag and the push flag are carried over from the
            // loaded DvrInfo, and the address is passed again as the last argument.
            dbManager.updateDvrInfo(dvrInfo.pKey, v[0], v[1], v[2], v[3], v[4], v[5], v[6],
                    dvrInfo.SetChannel, dvrInfo.isAddModify, v[7], dvrInfo.setNoti, v[2]);
        } else {
            NLog.d(LOG_TAG, "FragEditDvrContents saveContents > addDvrInfo name = %s", v[1]);
            // A new row starts with no channel setting, the add/modify flag "1" and push off
            // ("0"); as in an edit, the address also fills the last argument.
            dbManager.addDvrInfo(v[0], v[1], v[2], v[3], v[4], v[5], v[6], "", "1", v[7], "0", v[2]);
        }
    }

    /**
     * Keeps the scanned text; a cancelled scan (has false) changes nothing.
     */
    public void setP2PContents(boolean has, String text) {
        if (has) {
            p2pContents = text;
            showP2P();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are set up here rather than in onCreateView because initViews needs both rootView
        // and the activity, for strings and for the adapter.
        initViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // A missing EditType gives 0, which every check here treats as an add. Edit mode needs
            // the DvrInfo argument, because the edit paths of checkInputData and saveContents read
            // its fields.
            editType = bundle.getInt("EditType", 0);
            dvrInfo = (DvrInfo) bundle.getSerializable("DvrInfo");
            NLog.d(LOG_TAG, "FragEditDvrContents onCreate > EditType = %d, dvrInfo : %s", editType, dvrInfo);
        } else {
            NLog.e(LOG_TAG, "FragEditDvrContents > onCreate > getArguments is null !");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.editdvrcontents, container, false);
        return rootView;
    }

    public void setCallback(SavedCallback cb) {
        callback = cb;
    }
}
