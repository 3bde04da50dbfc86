/*
 * Handles a registration status result for RegisterDialog by first closing the given progress
 * dialog. On success it shows a confirmation and logs in through the owner with the stored email
 * and password; otherwise it shows the result message.
 */
package melnevex.libv3.ui.base.dialog;

import android.app.ProgressDialog;
import android.widget.Toast;

import melnevex.lib.download.Result;
import melnevex.lib.download.ResultCallback;
import melnevex.lib.download.StatusResult;

class RegisterResultCallback implements ResultCallback<StatusResult>
{
	final String email;
	final String password;
	final ProgressDialog progressDialog;
	final RegisterDialog owner;
	
	
	RegisterResultCallback(RegisterDialog owner,  ProgressDialog progressDialog,String email,String password)
	{
		this.owner = owner;
		this.progressDialog = progressDialog;
		this.email = email;
		this.password = password;
	}
	
	@Override
	public void onResult(Result<StatusResult> result)
	{
		progressDialog.dismiss();
		if(result.isSuccess())
		{
			Toast.makeText(owner.getContext(), "Your account has been successfully created.", Toast.LENGTH_SHORT).show();
			// login is package-private and final, so this same-package class can start the owner's
			// login chain.
			owner.login(email, password);
		}
		else Toast.makeText(owner.getContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
	}
}
