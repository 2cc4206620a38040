/*
 * Checks that NewProjectWizardPage.validateDirectory returns null for an acceptable project folder
 * and an error message otherwise.
 */
package com.cyroro.idldt.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cyroro.idldt.internal.ui.Messages;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NewProjectWizardPageTest
{
	@Test
	void projectFolderMustBeUnderAWritableDirectory(@TempDir File dir) throws Exception
	{
		assertNull(NewProjectWizardPage.validateDirectory(dir.getPath()));
		// Neither folder exists yet, and the path is still accepted.
		assertNull(NewProjectWizardPage.validateDirectory(new File(dir, "new/project").getPath()));
		File file = new File(dir, "file.pro");
		file.createNewFile();
		// A path below a regular file cannot become a folder.
		assertEquals(Messages.NewProjWiz_MsgLocationNotValid, NewProjectWizardPage.validateDirectory(new File(file, "sub").getPath()));
		assertEquals(Messages.NewProjWiz_MsgLocationNotValid, NewProjectWizardPage.validateDirectory(" "));
		dir.setWritable(false);
		try {
			// Where clearing the write flag has no effect, canWrite stays true and this check is
			// skipped.
			if (!dir.canWrite())
				assertEquals(Messages.NewProjWiz_MsgNotWritable, NewProjectWizardPage.validateDirectory(new File(dir, "p").getPath()));
		} finally {
			// Write permission is restored in finally so the temporary directory can be removed
			// afterwards.
			dir.setWritable(true);
		}
	}
}
