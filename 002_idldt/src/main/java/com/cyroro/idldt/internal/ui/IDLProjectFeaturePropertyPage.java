/*
 * Edits nine feature properties of a project in labeled text fields: four in a feature group, two
 * in an update-site group, and three multi-line areas that can each be filled from a file. The
 * fields are loaded from the project's properties when the page is built and validated whenever
 * one of the five checked fields changes. They are written back on OK, and Restore Defaults
 * refills them from the properties' defaults. When the properties cannot be obtained, the fields
 * stay empty and validation fails on the id.
 */
package com.cyroro.idldt.internal.ui;

import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.core.IDLProjectPluginProperties;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;
import org.osgi.framework.Version;

/**
 * The feature properties with which File > Export > IDL Project as Plug-in writes the project's
 * feature and update site: id, name, version, provider, update site URL and name, description,
 * copyright and license. OK stores them in the project's IDLProjectPluginProperties.
 */
public class IDLProjectFeaturePropertyPage extends PropertyPage
{
	/**
	 * Checked by validate; must be dotted word segments.
	 */
	private Text m_id;
	/**
	 * Name, provider, update site URL and site name are not checked by validate and are stored as
	 * typed.
	 */
	private Text m_name;
	/**
	 * Must parse as an OSGi version.
	 */
	private Text m_version;
	private Text m_provider;
	private Text m_updateURL;
	private Text m_updateSiteName;
	private Text m_description;
	private Text m_copyright;
	private Text m_license;

	protected Control createContents(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		composite.setLayout(layout);

		Composite feature = createGroup(composite, Messages.IDLProjectFeaturePropertyPage_FeatureLabel);
		m_id = createField(feature, Messages.IDLProjectFeaturePropertyPage_IdLabel);
		m_name = createField(feature, Messages.IDLProjectFeaturePropertyPage_NameLabel);
		m_version = createField(feature, Messages.IDLProjectFeaturePropertyPage_VersionLabel);
		m_provider = createField(feature, Messages.IDLProjectFeaturePropertyPage_ProviderLabel);

		Composite site = createGroup(composite, Messages.IDLProjectFeaturePropertyPage_UpdateSiteLabel);
		m_updateURL = createField(site, Messages.IDLProjectFeaturePropertyPage_UpdateSiteUrlLabel);
		m_updateSiteName = createField(site, Messages.IDLProjectFeaturePropertyPage_UpdateSiteNameLabel);

		m_description = createTextArea(composite, Messages.IDLProjectFeaturePropertyPage_DescriptionLabel);
		m_copyright = createTextArea(composite, Messages.IDLProjectFeaturePropertyPage_CopyrightLabel);
		m_license = createTextArea(composite, Messages.IDLProjectFeaturePropertyPage_LicenseLabel);

		// Filled before the modify listeners are added, so loading the nine values does not run
		// validate once per field; the single validate call below follows instead.
		populateDialog(false);
		// Only the five fields that validate checks get listeners; editing the others cannot
		// change whether the page is valid.
		for (Text text : new Text[] { m_id, m_version, m_description, m_copyright, m_license })
			text.addModifyListener(e -> validate());
		validate();
		return composite;
	}

	private Composite createGroup(Composite parent, String title)
	{
		Group group = new Group(parent, SWT.NONE);
		group.setText(title);
		// Two columns, so the label and text from each createField call make one row.
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		return group;
	}

	private Text createField(Composite parent, String label)
	{
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		// The text grows horizontally to fill the group's width.
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return text;
	}

	/**
	 * A label, a multi-line text and beside it an Import... button that replaces the text with
	 * the contents of a file.
	 */
	private Text createTextArea(Composite parent, String label)
	{
		Composite area = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		area.setLayout(layout);
		area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		new Label(area, SWT.NONE).setText(label);
		// An empty label fills the second column of the first row, so the text area and the Import
		// button start together on the next row.
		new Label(area, SWT.NONE);
		final Text text = new Text(area, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Starts at about four lines high by 300 pixels wide; the area can still grow with the
		// page.
		data.heightHint = text.getLineHeight() * 4;
		data.widthHint = 300;
		text.setLayoutData(data);
		Button importButton = new Button(area, SWT.PUSH);
		importButton.setText(Messages.PluginProperties_ImportButtonText);
		importButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		importButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// A null path means the dialog was cancelled, and the current text is kept.
				String file = new FileDialog(getShell(), SWT.OPEN).open();
				if (file == null)
					return;
				try
				{
					// The whole file replaces the text, decoded with the platform's default
					// charset; the change fires the modify listener, which revalidates the page.
					text.setText(new String(Files.readAllBytes(Paths.get(file))));
				}
				catch (IOException ex)
				{
					// A read failure leaves the text unchanged and names the file in the error.
					MessageDialog.openError(getShell(), Messages.PluginProperties_ImportErrorMessage,
							Messages.PluginProperties_FileReadError + "\n" + file); //$NON-NLS-1$
				}
			}
		});
		return text;
	}

	/**
	 * The first problem found is shown as the page's error and keeps OK disabled: an id that is
	 * not dotted segments of letters, digits and underscores, a version that is no OSGi version
	 * (major[.minor[.micro[.qualifier]]]), or an empty description, copyright or license.
	 */
	private void validate()
	{
		String error = null;
		// \w covers letters, digits and underscore: "com.example.feature" passes, while
		// "my-feature", "a..b" and an empty id fail.
		if (!m_id.getText().matches("\\w+(\\.\\w+)*")) //$NON-NLS-1$
			error = Messages.IDLProjectFeaturePage_IDLInvalidFeatureId;
		else if (!isVersion(m_version.getText()))
			error = Messages.IDLProjectFeaturePage_IDLInvalidFeatureVersion;
		else if (m_description.getText().trim().length() == 0)
			error = Messages.IDLPluginWizard_DescriptionErrorMsg;
		else if (m_copyright.getText().trim().length() == 0)
			error = Messages.IDLPluginWizard_CopyrightErrorMsg;
		else if (m_license.getText().trim().length() == 0)
			error = Messages.IDLPluginWizard_LicenseErrorMsg;

		// An invalid page disables OK; a valid one shows the page's normal message with no error
		// icon.
		setValid(error == null);
		if (error == null)
			setMessage(Messages.IDLProjectFeaturePage_IDLFeatureProperties, IMessageProvider.NONE);
		else
			setMessage(error, IMessageProvider.ERROR);
	}

	private static boolean isVersion(String version)
	{
		try
		{
			// The constructor throws IllegalArgumentException for a malformed version:
			// "1.0.0.qualifier" passes, but "1.x" fails because each of the first three parts must
			// be a number.
			new Version(version);
			return true;
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
	}

	/**
	 * useDefaults shows the properties' defaults instead of the stored values.
	 */
	private void populateDialog(boolean useDefaults)
	{
		// Null leaves every field empty, which validate then reports as an invalid id.
		IDLProjectPluginProperties props = getProperties();
		if (props == null)
			return;
		// For each property, useDefaults picks between the default getter and the stored getter.
		m_id.setText(useDefaults ? props.getDefaultFeatureID() : props.getFeatureID());
		m_name.setText(useDefaults ? props.getDefaultFeatureName() : props.getFeatureName());
		m_version.setText(useDefaults ? props.getDefaultFeatureVersion() : props.getFeatureVersion());
		m_provider.setText(useDefaults ? props.getDefaultFeatureProvider() : props.getFeatureProvider());
		m_updateURL.setText(useDefaults ? props.getDefaultFeatureUpdateURL() : props.getFeatureUpdateURL());
		m_updateSiteName.setText(useDefaults ? props.getDefaultFeatureUpdateSiteName() : props.getFeatureUpdateSiteName());
		m_description.setText(useDefaults ? props.getDefaultFeatureDescription() : props.getFeatureDescription());
		m_copyright.setText(useDefaults ? props.getDefaultFeatureCopyright() : props.getFeatureCopyright());
		m_license.setText(useDefaults ? props.getDefaultFeatureLicense() : props.getFeatureLicense());
	}

	@Override
	public boolean performOk()
	{
		// Without properties nothing is written, yet the page still closes normally.
		IDLProjectPluginProperties props = getProperties();
		if (props != null)
		{
			props.setFeatureID(m_id.getText());
			props.setFeatureName(m_name.getText());
			props.setFeatureVersion(m_version.getText());
			props.setFeatureProvider(m_provider.getText());
			props.setFeatureUpdateURL(m_updateURL.getText());
			props.setFeatureUpdateSiteName(m_updateSiteName.getText());
			props.setFeatureDescription(m_description.getText());
			props.setFeatureCopyright(m_copyright.getText());
			props.setFeatureLicense(m_license.getText());
		}
		// The superclass returns true, which lets the dialog close.
		return super.performOk();
	}

	/**
	 * Shows the defaults. Nothing is stored until OK.
	 */
	@Override
	protected void performDefaults()
	{
		// Setting the texts fires the modify listeners, so the page is revalidated against the
		// defaults.
		populateDialog(true);
		super.performDefaults();
	}

	/**
	 * Returns null when the project's IDL nature cannot be had.
	 */
	private IDLProjectPluginProperties getProperties()
	{
		try
		{
			// The page is bound to a project element; getNature throws CoreException when the
			// project is closed or missing, and that case yields null.
			IProject project = (IProject)getElement();
			return ((IDLProjectNature)project.getNature(IDLProjectNature.IDL_NATURE_ID)).getIDLProjectFeatureProperties();
		}
		catch (CoreException e)
		{
			return null;
		}
	}
}
