/*
 * Builds the general-options menu page of the admin activity. It binds checkboxes and buttons from
 * a layout, and each one reads or writes a stored setting through SurveyConfig or DeviceUtils,
 * then calls refreshUi to redraw every control from the stored values. refreshUi is the one place
 * that sets visibility and labels, and it raises updatingUi so the checkbox listeners ignore its
 * own setChecked calls. Choice dialogs open on the current value and apply the checked row when
 * confirmed; an orientation change relaunches the app, and deleting surveys runs a background task
 * whose callback re-enables the button.
 */
package com.teltaria.engine.menu;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;

import com.teltaria.engine.activity.AdminActivity;
import com.teltaria.engine.activity.TroubleshootingActivity;
import com.teltaria.engine.menu.MenuSwitcherPage.MenuPage;
import com.teltaria.engine.menu.MenuSwitcherPage.TransitionDirection;
import com.teltaria.engine.widget.SurveyEngineButton;
import com.teltaria.engine.widget.SurveyEngineCheckBox;

import app.config.ConfigFlags;
import app.config.DeviceIdentityConfig;
import app.config.DeviceUtils;
import app.config.SurveyConfig;
import app.data.BaselineStore;
import app.data.SurveyResultStore;
import app.dialog.DialogUtils;
import app.res.AppStrings;
import app.res.BoolIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringResources;
import app.res.SurveyErrors;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import app.task.DeleteAllSurveysTask;
import app.task.SurveyTask;
import app.task.SurveyTask.TaskListener;

/**
 * Lint expects custom views to have the standard inflation constructors; this view is only built
 * in code with the activity and navigator, so the warning is suppressed.
 */
@SuppressLint("ViewConstructor")
public class GeneralOptionsView extends BaseMenuView {

	/**
	 * Used by onBack and onBackPressed to switch pages of the menu.
	 */
	private MenuSwitcherPage navigator;
	
	private LinearLayout mainLayout;
	private LinearLayout footerLayout;
	private LinearLayout settingsLayout;
	private LinearLayout cameraLayout;
	
	/**
	 * Each checkbox mirrors one stored boolean; refreshUi sets its state and its listener below
	 * writes changes back.
	 */
	private SurveyEngineCheckBox checkSurvey;
	private SurveyEngineCheckBox checkGps;
	private SurveyEngineCheckBox checkReport;
	private SurveyEngineCheckBox checkSize;
	private SurveyEngineCheckBox checkWake;
	
	private LinearLayout cameraSectionLayout;
	private SurveyEngineButton deviceTypeButton;
	private SurveyEngineButton orientationButton;
	private SurveyEngineButton photoSizeButton;
	private SurveyEngineButton facingButton;
	private SurveyEngineButton flashButton;
	private SurveyEngineButton focusButton;
	private SurveyEngineButton fixButton;
	
	private SurveyEngineButton troubleshootButton;
	private SurveyEngineButton adminButton;
	
	private SurveyEngineButton deleteResultsButton;
	private SurveyEngineButton deleteSurveysButton;
	
	/**
	 * True only while refreshUi runs. setChecked fires OnCheckedChangeListener, so without this
	 * guard every redraw would write the shown values back to the config and call refreshUi again
	 * from inside itself.
	 */
	private boolean updatingUi = false;
	/**
	 * Cached from DeviceUtils.isTabletOverride in refreshUi and false until the first refresh;
	 * deviceTypeListener uses it to preselect a row and to skip writes when the choice matches.
	 */
	private boolean tabletMode = false;
	
	/**
	 * Java runs the listener field initialisers after super returns and before this body, so every
	 * listener field is already non-null when it is attached below.
	 */
	public GeneralOptionsView(AdminActivity adminActivity, MenuSwitcherPage navigator) {
		super(adminActivity);
		
		this.navigator = navigator;
		
		// The findViewById lookups below search the content set here, so this call has to come
		// first.
		setContentView(LayoutIds.general_options);

		mainLayout         = (LinearLayout) findViewById(ResourceIds.main_layout);
		footerLayout       = (LinearLayout) findViewById(ResourceIds.footer_layout);
		settingsLayout     = (LinearLayout) findViewById(ResourceIds.settings_layout);
		cameraLayout       = (LinearLayout) findViewById(ResourceIds.camera_layout);
		checkSurvey        = (SurveyEngineCheckBox) findViewById(ResourceIds.check_survey);
		checkGps           = (SurveyEngineCheckBox) findViewById(ResourceIds.check_gps);
		checkReport        = (SurveyEngineCheckBox) findViewById(ResourceIds.check_report);
		checkSize          = (SurveyEngineCheckBox) findViewById(ResourceIds.check_size);
		checkWake          = (SurveyEngineCheckBox) findViewById(ResourceIds.check_wake);
		
		checkSurvey.setOnCheckedChangeListener(surveyCheckListener);
		checkGps.setOnCheckedChangeListener(gpsCheckListener);
		checkReport.setOnCheckedChangeListener(reportCheckListener);
		checkSize.setOnCheckedChangeListener(sizeCheckListener);
		checkWake.setOnCheckedChangeListener(wakeCheckListener);
		
		cameraSectionLayout = (LinearLayout) findViewById(ResourceIds.camera_section_layout);
		deviceTypeButton = (SurveyEngineButton) findViewById(ResourceIds.device_type_button);
		orientationButton  = (SurveyEngineButton) findViewById(ResourceIds.orientation_button);
		photoSizeButton  = (SurveyEngineButton) findViewById(ResourceIds.photo_size_button);
		facingButton       = (SurveyEngineButton) findViewById(ResourceIds.camera_facing_button);
		flashButton        = (SurveyEngineButton) findViewById(ResourceIds.camera_flash_button);
		focusButton        = (SurveyEngineButton) findViewById(ResourceIds.camera_focus_button);
		fixButton          = (SurveyEngineButton) findViewById(ResourceIds.camera_fix_button);
		deviceTypeButton.setOnClickListener(deviceTypeListener);
		orientationButton.setOnClickListener(orientationListener);
		photoSizeButton.setOnClickListener(photoSizeListener);
		facingButton.setOnClickListener(cameraFacingListener);
		flashButton.setOnClickListener(cameraFlashListener);
		focusButton.setOnClickListener(cameraFocusListener);
		fixButton.setOnClickListener(cameraFixListener);
		
		troubleshootButton = (SurveyEngineButton) findViewById(ResourceIds.troubleshoot_button);
		troubleshootButton.setOnClickListener(troubleshootListener);
		
		adminButton        = (SurveyEngineButton) findViewById(ResourceIds.admin_button);
		// The admin button opens the camera configuration chooser, which canProceed can block.
		adminButton.setOnClickListener(cameraSelectListener);
		
		deleteResultsButton= (SurveyEngineButton) findViewById(ResourceIds.delete_results_button);
		deleteSurveysButton= (SurveyEngineButton) findViewById(ResourceIds.delete_surveys_button);
		
		deleteResultsButton.setOnClickListener(deleteResultsListener);
		deleteSurveysButton.setOnClickListener(deleteSurveysListener);
	}

	/**
	 * Writes the terms-accepted flag from the checkbox. If the write throws, an error dialog
	 * appears, and its button refreshes again.
	 */
	private OnCheckedChangeListener surveyCheckListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			if(updatingUi) {
				return;
			}
			
			try {
				SurveyConfig.setTermsAccepted(getContext(), isChecked);
			} catch (final SurveyException e) {
				SurveyErrors.showErrorDialog(getContext(), e, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						refreshUi();
					}
				});
			}
			// Runs on success and failure alike, so the box always ends up showing the stored
			// value; if the write threw, the box snaps back to its previous state.
			refreshUi();
		}
	};
	
	/**
	 * Same pattern as surveyCheckListener, applied to the GPS flag.
	 */
	private OnCheckedChangeListener gpsCheckListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			if(updatingUi) {
				return;
			}
			
			try {
				SurveyConfig.setGpsEnabled(getContext(), isChecked);
			} catch (final SurveyException e) {
				SurveyErrors.showErrorDialog(getContext(), e, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						refreshUi();
					}
				});
			}
			refreshUi();
		}
	};
	
	/**
	 * Same pattern as surveyCheckListener, applied to the survey-locked flag.
	 */
	private OnCheckedChangeListener reportCheckListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			if(updatingUi) {
				return;
			}
			
			try {
				SurveyConfig.setSurveyLocked(getContext(), isChecked);
			} catch (final SurveyException e) {
				SurveyErrors.showErrorDialog(getContext(), e, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						refreshUi();
					}
				});
			}
			refreshUi();
		}
	};
	
	/**
	 * Checking needs the user to acknowledge an OK dialog first, and the flag is stored only from
	 * that button, while unchecking stores at once. Until OK is pressed the box shows checked but
	 * the stored value is unchanged. isChecked is final because the inner dialog listener captures
	 * it.
	 */
	private OnCheckedChangeListener sizeCheckListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, final boolean isChecked) {
			if(updatingUi) {
				return;
			}
			
			if(isChecked) {
				DialogUtils.showOkDialog(getContext(), StringResources.size_setting_title, StringResources.size_setting_message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							SurveyConfig.setSurveyFlagged(getContext(), isChecked);
						} catch (final SurveyException e) {
							SurveyErrors.showErrorDialog(getContext(), e, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									refreshUi();
								}
							});
						}
						// Redraws from storage after the write, or after the failure dialog is
						// shown.
						refreshUi();
					}
				});
			} else {
				// Unchecking needs no confirmation; the same write-then-refresh steps run
				// directly.
				try {
					SurveyConfig.setSurveyFlagged(getContext(), isChecked);
				} catch (final SurveyException e) {
					SurveyErrors.showErrorDialog(getContext(), e, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							refreshUi();
						}
					});
				}
				refreshUi();
			}
		}
	};
	
	/**
	 * Writes through SurveyConfig.setSurveyFlag; the state refreshUi later shows for this box is
	 * read from SurveyConfig.isSurveyVisible.
	 */
	private OnCheckedChangeListener wakeCheckListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			if(updatingUi) {
				return;
			}
			
			try {
				SurveyConfig.setSurveyFlag(getContext(), isChecked);
			} catch (final SurveyException e) {
				SurveyErrors.showErrorDialog(getContext(), e, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						refreshUi();
					}
				});
			}
			refreshUi();
		}
	};
	
	/**
	 * Logs the request and asks for a yes/no confirmation. Only Yes deletes all stored results and
	 * then calls BaselineStore.hasEntries. A SurveyException from either call is caught with no
	 * message and no refresh, and No does nothing.
	 */
	private View.OnClickListener deleteResultsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SurveyLog.logInfo(GeneralOptionsView.class, "User requested to delete all results");
			DialogUtils.showYesNoDialog(getContext(), StringResources.confirm_title, StringResources.delete_confirm_message,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								SurveyLog.logInfo(GeneralOptionsView.class, "User confirmed to delete all results!");
								
								SurveyResultStore.deleteAll(getContext());
								BaselineStore.hasEntries(getContext());
							} catch (SurveyException e) {
							}
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		}
	};
	
	/**
	 * Disables the button at once so repeated taps cannot open more dialogs or start more tasks.
	 * No re-enables it; Yes leaves it disabled until deleteSurveysCallback hears back from the
	 * task.
	 */
	private View.OnClickListener deleteSurveysListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			deleteSurveysButton.setEnabled(false);
			SurveyLog.logInfo(GeneralOptionsView.class, "User requested to delete surveys");
			DialogUtils.showYesNoDialog(getContext(), StringResources.confirm_title, StringResources.delete_confirm_message,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SurveyLog.logInfo(GeneralOptionsView.class, "User confirmed to delete all surveys!");
							SurveyTask task = new DeleteAllSurveysTask(getContext());
							// The listener is attached before start so that a quickly finishing
							// task still reports to deleteSurveysCallback.
							task.setListener(deleteSurveysCallback);
							task.start();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteSurveysButton.setEnabled(true);
						}
					});
		}
	};
	
	/**
	 * Each of the three task outcomes re-enables the delete-surveys button. A failure shows the
	 * task's result string as the alert body under the delete-surveys title, and an exception goes
	 * to SurveyErrors.showError.
	 */
	private TaskListener deleteSurveysCallback = new TaskListener() {
		@Override
		public void onSuccess(SurveyTask task, String result) {
			deleteSurveysButton.setEnabled(true);
		}

		@Override
		public void onFailure(SurveyTask task, String result) {
			deleteSurveysButton.setEnabled(true);
			DialogUtils.showAlert(getContext(), AppStrings.getReplacedString(getContext(), StringResources.delete_surveys_title), result);
		}

		@Override
		public void onException(SurveyTask task, SurveyException e) {
			deleteSurveysButton.setEnabled(true);
			SurveyErrors.showError(getContext(), e);
		}
	};
	
	/**
	 * SINGLE_TOP together with REORDER_TO_FRONT brings a running TroubleshootingActivity forward
	 * instead of stacking another copy on the task.
	 */
	private View.OnClickListener troubleshootListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent();
			i.setClass(getAdminActivity(), TroubleshootingActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			getAdminActivity().startActivity(i);
		}
	};
	
	/**
	 * Opens the camera configuration chooser once canProceed allows it. Each configuration gets
	 * the label "title [subtitle]", for example "A [B]". Any SurveyException while reading the
	 * active index, the count or a configuration returns before any dialog appears, with no
	 * message. The dialog opens on the active index.
	 */
	private View.OnClickListener cameraSelectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!canProceed()) {
				return;
			}
			
			int count;
			int selectedCam;
			try {
				selectedCam = DeviceUtils.getActiveConfigIndex(getContext());
				count = DeviceUtils.getConfigCount(getContext());
			} catch (SurveyException e) {
				return;
			}
			// The array is sized by the stored count, so a count of 0 gives a dialog with no rows.
			CharSequence[] options = new CharSequence[count];
			for (int i = 0; i < count; i++) {
				try {
					ConfigFlags camconfig = DeviceUtils.getConfig(getContext(), i);
					options[i] = camconfig.getTitle() + " ["+ camconfig.getSubtitle() + "]";
				} catch (SurveyException e) {
					return;
				}
			}
			
			DialogUtils.showSingleChoiceDialog(getContext(), StringResources.select_camera_config_title, options, selectedCam,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The checked row is taken from the dialog because `which` for a
							// button click is the button constant (BUTTON_POSITIVE is -1), not a
							// row index.
							int index = DialogUtils.getCheckedPosition(dialog);
							selectCamera(index);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		}
	};
	
	/**
	 * Offers small device (row 0) or tablet (row 1), preselected from tabletMode. Choosing the
	 * current mode writes nothing. Going back to small writes false and refreshes at once. Going
	 * to tablet first shows a warning that question formatting may change, and writes only on Yes.
	 */
	private View.OnClickListener deviceTypeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CharSequence[] options = new CharSequence[2];
			options[0] = getContext().getString(StringResources.device_type_small);
			options[1] = getContext().getString(StringResources.device_type_tablet);
			
			DialogUtils.showSingleChoiceTitledDialog(
					getContext(),
					"Select Device Type",
					options,
					tabletMode ? 1 : 0,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int index = DialogUtils.getCheckedPosition(dialog);
							if(index == 0) {
								if(tabletMode) {
									try {
										DeviceUtils.setTabletMode(getContext(), false);
									} catch (SurveyException e) {
										SurveyErrors.showError(getContext(), e);
										// The return skips refreshUi, so after a failed write the
										// button keeps its previous label.
										return;
									}
										
									refreshUi();
								}
							} else {
								if(!tabletMode) {
									DialogUtils.showYesNoMessageDialog(getContext(), StringResources.confirm_title,
											"Please note: changing this setting from Small Device to Tablet may affect the formatting of some question types.",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													try {
														DeviceUtils.setTabletMode(getContext(), true);
													} catch (SurveyException e) {
														SurveyErrors.showError(getContext(), e);
														return;
													}
														
													refreshUi();
												}
											}, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {}
											});
								}
							}
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		}
	};
	
	/**
	 * Offers portrait (row 0) or landscape (row 1). The dialog opens on the stored value, or on
	 * portrait if it cannot be read. Choosing portrait applies at once, while landscape needs a
	 * second confirmation; No there only refreshes.
	 */
	private View.OnClickListener orientationListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CharSequence[] options = new CharSequence[2];
			options[0] = getContext().getString(StringResources.orientation_portrait);
			options[1] = getContext().getString(StringResources.orientation_landscape);
			
			boolean landscape = false;
			try {
				landscape = DeviceUtils.isLandscape(getContext());
			} catch (SurveyException e) {}
			
			DialogUtils.showSingleChoiceTitledDialog(
					getContext(),
					"Select Orientation Mode",
					options,
					landscape ? 1 : 0,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int index = DialogUtils.getCheckedPosition(dialog);
							if(index == 0) {
								try {
									// The stored value is checked again when the choice is
									// confirmed, so picking the orientation already in use
									// refreshes and never triggers the restart.
									boolean landscape = DeviceUtils.isLandscape(getContext());
									if(!landscape) {
										refreshUi();
										return;
									}
									DeviceUtils.setLandscape(getContext(), false);
									// restartApp finishes the activity, so nothing after a
									// successful write should touch this view.
									restartApp();
								} catch (SurveyException e) {
									refreshUi();
								}
							} else {
								DialogUtils.showYesNoDialog(getContext(), StringResources.orientation_change_title, StringResources.orientation_change_message,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												try {
													boolean landscape = DeviceUtils.isLandscape(getContext());
													if(landscape) {
														refreshUi();
														return;
													}
													DeviceUtils.setLandscape(getContext(), true);
													restartApp();
												} catch (SurveyException e) {
													refreshUi();
												}
											}
										}, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												refreshUi();
											}
										});
							}
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		}
	};
	
	/**
	 * The photo size starts at 640x480. If either read throws, w is set back to 640; h is assigned
	 * only when its own read succeeds, so it also stays 480 in that case. The true argument is
	 * passed through to DeviceUtils as it stands.
	 */
	private View.OnClickListener photoSizeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			long w = 640, h = 480;
			try {
				w = DeviceUtils.getPhotoWidth(getContext(), true);
				h = DeviceUtils.getPhotoHeight(getContext(), true);
			} catch (SurveyException e) {
				w = 640;
			}
			
			CharSequence[] options = new CharSequence[3];
			options[0] = "640x480";
			options[1] = "800x600";
			options[2] = "1024x768";
			
			// Only an exact stored pair moves the preselection: 800x600 gives row 1 and 1024x768
			// gives row 2. Any other pair, such as 800x480, opens on row 0.
			int index = 0;
			if(w == 800 && h == 600) {
				index = 1;
			} else if(w == 1024 && h == 768) {
				index = 2;
			}
			
			DialogUtils.showSingleChoiceTitledDialog(
					getContext(),
					"Select Photo Size",
					options,
					index,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int index = DialogUtils.getCheckedPosition(dialog);
							// Rows 0 and 1 each have their own branch, and any other index reaches
							// the last branch, 1024x768. Width is written before height, so if the
							// height write throws, the stored width is already the new one and
							// refreshUi shows that mixed pair.
							if(index == 0) {
								try {
									DeviceUtils.setPhotoWidth(getContext(), 640, true);
									DeviceUtils.setPhotoHeight(getContext(), 480, true);
									refreshUi();
								} catch (SurveyException e) {
									refreshUi();
								}
							} else if(index == 1) {
								try {
									DeviceUtils.setPhotoWidth(getContext(), 800, true);
									DeviceUtils.setPhotoHeight(getContext(), 600, true);
									refreshUi();
								} catch (SurveyException e) {
									refreshUi();
								}
							} else {
								try {
									DeviceUtils.setPhotoWidth(getContext(), 1024, true);
									DeviceUtils.setPhotoHeight(getContext(), 768, true);
									refreshUi();
								} catch (SurveyException e) {
									refreshUi();
								}
							}
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		}
	};
	
	/**
	 * Rows 0 back, 1 front and 2 custom. The dialog opens on row 2 when custom facing is on, and
	 * otherwise on the stored facing value used as the row index. A negative checked position
	 * ignores the choice.
	 */
	private View.OnClickListener cameraFacingListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int facing = 0;
			boolean custom = false;
			// If getCameraFacing throws, custom is never read and stays false. If only
			// hasCustomFacing throws, facing is reset to 0, the back row.
			try {
				facing = DeviceUtils.getCameraFacing(getContext());
				custom = DeviceUtils.hasCustomFacing(getContext());
			} catch (SurveyException e) {
				facing = 0;
			}
			
			CharSequence[] options = new CharSequence[3];
			options[0] = getContext().getString(StringResources.camera_facing_back);
			options[1] = getContext().getString(StringResources.camera_facing_front);
			options[2] = getContext().getString(StringResources.camera) + " " + getContext().getString(StringResources.custom);
			
			DialogUtils.showSingleChoiceTitledDialog(
					getContext(),
					"Select Camera Facing",
					options,
					custom ? 2 : facing,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int index = DialogUtils.getCheckedPosition(dialog);
							if(index < 0) {
								return;
							}
							if(index > 1) {
								// Custom
								try {
									DeviceUtils.setCustomFacing(getContext(), true);
									refreshUi();
								} catch (SurveyException e) {
									refreshUi();
								}
							} else {
								// Not custom
								try {
									// The row index is stored as the facing value, 0 for back and
									// 1 for front, the same values as
									// Camera.CameraInfo.CAMERA_FACING_BACK and CAMERA_FACING_FRONT
									// that facingLabel compares against. Facing is written before
									// the custom flag is cleared.
									DeviceUtils.setCameraFacing(getContext(), index);
									DeviceUtils.setCustomFacing(getContext(), false);
									refreshUi();
								} catch (SurveyException e) {
									refreshUi();
								}
							}
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		}
	};
	
	/**
	 * The stored flash mode is used directly as the preselected row: 0 auto, 1 on, 2 off, the same
	 * mapping refreshUi uses for the label. A failed read opens on auto.
	 */
	private View.OnClickListener cameraFlashListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int flash = 0;
			try {
				flash = DeviceUtils.getFlashMode(getContext());
			} catch (SurveyException e) {
			}
			
			CharSequence[] options = new CharSequence[3];
			options[0] = getContext().getString(StringResources.flash_auto);
			options[1] = getContext().getString(StringResources.flash_on);
			options[2] = getContext().getString(StringResources.flash_off);
			
			DialogUtils.showSingleChoiceTitledDialog(
					getContext(),
					"Select Camera Flash Mode",
					options,
					flash,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int index = DialogUtils.getCheckedPosition(dialog);
							// Only rows 0 to 2 reach setFlashMode, so no mode outside the three
							// labels is ever written from here.
							if(index < 0 || index > 2) {
								return;
							}
							try {
								DeviceUtils.setFlashMode(getContext(), index);
								refreshUi();
							} catch (SurveyException e) {
								refreshUi();
							}
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		}
	};
	
	/**
	 * Same pattern as the flash chooser; rows 0 auto, 1 continuous, 2 fixed match the focus labels
	 * in refreshUi.
	 */
	private View.OnClickListener cameraFocusListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int focus = 0;
			try {
				focus = DeviceUtils.getFocusMode(getContext());
			} catch (SurveyException e) {
			}
			
			CharSequence[] options = new CharSequence[3];
			options[0] = getContext().getString(StringResources.focus_auto);
			options[1] = getContext().getString(StringResources.focus_continuous);
			options[2] = getContext().getString(StringResources.focus_fixed);
			
			DialogUtils.showSingleChoiceTitledDialog(
					getContext(),
					"Select Camera Focus Mode",
					options,
					focus,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int index = DialogUtils.getCheckedPosition(dialog);
							if(index < 0 || index > 2) {
								return;
							}
							try {
								DeviceUtils.setFocusMode(getContext(), index);
								refreshUi();
							} catch (SurveyException e) {
								refreshUi();
							}
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		}
	};
	
	/**
	 * Same pattern again for the fix mode: rows 0 None, 1 Portrait, 2 Landscape, matching the fix
	 * labels in refreshUi.
	 */
	private View.OnClickListener cameraFixListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int fix = 0;
			try {
				fix = DeviceUtils.getFixMode(getContext());
			} catch (SurveyException e) {
			}
			
			CharSequence[] options = new CharSequence[3];
			options[0] = "None";
			options[1] = "Portrait";
			options[2] = "Landscape";
			
			DialogUtils.showSingleChoiceTitledDialog(
					getContext(),
					"Select Camera Fix Mode",
					options,
					fix,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int index = DialogUtils.getCheckedPosition(dialog);
							if(index < 0 || index > 2) {
								return;
							}
							try {
								DeviceUtils.setFixMode(getContext(), index);
								refreshUi();
							} catch (SurveyException e) {
								refreshUi();
							}
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		}
	};
	
	@Override
	public String getHeaderString() {
		// The header text comes from the string resource after AppStrings has replaced its
		// placeholders.
		return AppStrings.getReplacedString(getContext(), StringResources.general_options_header);
	}

	@Override
	public void onBack() {
		// Both back paths show MenuPage.GeneralOptions with a backward transition.
		this.navigator.showPage(MenuPage.GeneralOptions, TransitionDirection.Backward);
	}

	@Override
	public boolean onBackPressed() {
		this.navigator.showPage(MenuPage.GeneralOptions, TransitionDirection.Backward);
		// Returning true tells the caller the back press was handled here.
		return true;
	}

	@Override
	protected void onPause() {
		returnToAdminMenu();
	}

	@Override
	protected void onResume() {
		refreshUi();
	}

	@Override
	protected void onStart() {
		// Shows progress before the first redraw of the controls.
		showProgress();
		refreshUi();
	}
	
	/**
	 * Reads the resource feature switches, then the stored settings, then either hides the whole
	 * page or sets each control's visibility, checked state and label. Every setChecked in between
	 * runs with updatingUi raised, so listeners ignore it. Each listener above calls this after
	 * its write, so it is the only place that turns stored values into what the user sees.
	 */
	private void refreshUi() {
		updatingUi = true;
		
		// Feature switches from the app resources
		boolean canShowSurveySetting  = getResources().getBoolean(BoolIds.show_survey_setting);
		boolean canShowGpsSetting     = getResources().getBoolean(BoolIds.show_gps_setting);
		boolean canShowReportSetting  = getResources().getBoolean(BoolIds.show_report_setting);
		boolean canShowSizeSetting    = getResources().getBoolean(BoolIds.show_photo_size_setting);
		boolean showAdminButton       = getResources().getBoolean(BoolIds.show_admin_button);
		boolean shouldHideEntireLayout= getResources().getBoolean(BoolIds.hide_general_options);
		boolean shouldHideFooter      = getResources().getBoolean(BoolIds.hide_footer);
		
		// Safely get config values
		boolean surveySetting = false, gpsSetting = false, reportSetting = false, sizeSetting = false, wakeSetting = false;
		// The reads share one try. Whichever one throws, all five values end up false: the first
		// four are reset in the catch, and wakeSetting keeps its false default because it is read
		// last.
		try {
			surveySetting = SurveyConfig.isTermsAccepted(getContext());
			gpsSetting = SurveyConfig.isGpsEnabled(getContext());
			reportSetting = SurveyConfig.isSurveyLocked(getContext());
			sizeSetting = SurveyConfig.isSurveyFlagged(getContext());
			wakeSetting = SurveyConfig.isSurveyVisible(getContext());
		} catch (final SurveyException e) {
			surveySetting = false;
			gpsSetting = false;
			reportSetting = false;
			sizeSetting = false;
		}
		
		// The hide switch sets every control and section here to GONE except troubleshootButton
		// and mainLayout, which keep whatever visibility they already had.
		if (shouldHideEntireLayout) {
			// Hide the entire layout because the config variables say to do so.
			
			settingsLayout.setVisibility(View.GONE);
			cameraLayout.setVisibility(View.GONE);
			checkSurvey.setVisibility(View.GONE);
			checkGps.setVisibility(View.GONE);
			checkReport.setVisibility(View.GONE);
			checkSize.setVisibility(View.GONE);
			checkWake.setVisibility(View.GONE);
			cameraSectionLayout.setVisibility(View.GONE);
			deviceTypeButton.setVisibility(View.GONE);
			orientationButton.setVisibility(View.GONE);
			photoSizeButton.setVisibility(View.GONE);
			facingButton.setVisibility(View.GONE);
			flashButton.setVisibility(View.GONE);
			focusButton.setVisibility(View.GONE);
			fixButton.setVisibility(View.GONE);
			adminButton.setVisibility(View.GONE);
			footerLayout.setVisibility(View.GONE);
		} else {
			settingsLayout.setVisibility(View.VISIBLE);
			cameraLayout.setVisibility(View.VISIBLE);
			
			// Each resource switch decides whether its checkbox is shown at all; only a shown box
			// gets its checked state from the stored value.
			if (!canShowSurveySetting) {
				checkSurvey.setVisibility(View.GONE);
			} else {
				checkSurvey.setVisibility(View.VISIBLE);
				if (surveySetting) {
					checkSurvey.setChecked(true);
				} else {
					checkSurvey.setChecked(false);
				}
			}
			
			if (!canShowGpsSetting) {
				checkGps.setVisibility(View.GONE);
			} else {
				checkGps.setVisibility(View.VISIBLE);
				if (gpsSetting) {
					checkGps.setChecked(true);
				} else {
					checkGps.setChecked(false);
				}
			}
			
			if (!canShowReportSetting) {
				checkReport.setVisibility(View.GONE);
			} else {
				checkReport.setVisibility(View.VISIBLE);
				if (reportSetting) {
					checkReport.setChecked(true);
				} else {
					checkReport.setChecked(false);
				}
			}
			
			// checkSize is shown whenever the page is not hidden; canShowSizeSetting controls the
			// photo size button further down instead.
			checkSize.setVisibility(View.VISIBLE);
			if (sizeSetting) {
				checkSize.setChecked(true);
			} else {
				checkSize.setChecked(false);
			}

			// When this resource switch is true the wake checkbox is hidden, and its checked state
			// is left as it was.
			boolean useNewVisibility = getResources().getBoolean(BoolIds.hide_wake_setting);
			if (useNewVisibility) {
				checkWake.setVisibility(View.GONE);
			} else {
				checkWake.setVisibility(View.VISIBLE);
				if (wakeSetting) {
					checkWake.setChecked(true);
				} else {
					checkWake.setChecked(false);
				}
			}
			
			boolean customTablet, landscape;
			long w,h;
			int facing,flash,focus,fix;
			boolean customFacing;
			// tabletMode is the stored override (false if the read fails), and customTablet is
			// DeviceUtils.isTablet. The device type button appears when the override is on or the
			// device does not report itself as a tablet; a tablet device with no override hides
			// it, so the choice can't be changed there.
			try {
				tabletMode = DeviceUtils.isTabletOverride(getContext());
			} catch (SurveyException e1) {
				tabletMode = false;
			}
			customTablet = DeviceUtils.isTablet(getContext());
			
			boolean shouldShowDeviceType = tabletMode || !customTablet;
				
			// Java requires these locals to be definitely assigned before use, so the catch sets
			// every one: portrait, 640x480, back facing, no custom, and mode 0 for flash, focus
			// and fix.
			try {
				landscape = DeviceUtils.isLandscape(getContext());
				w = DeviceUtils.getPhotoWidth(getContext(), true);
				h = DeviceUtils.getPhotoHeight(getContext(), true);
				facing = DeviceUtils.getCameraFacing(getContext());
				customFacing = DeviceUtils.hasCustomFacing(getContext());
				flash = DeviceUtils.getFlashMode(getContext());
				focus = DeviceUtils.getFocusMode(getContext());
				fix = DeviceUtils.getFixMode(getContext());
			} catch (SurveyException e) {
				landscape = false;
				w = 640;
				h = 480;
				facing = 0;
				flash = 0;
				customFacing = false;
				focus = 0;
				fix = 0;
			}
			
			cameraSectionLayout.setVisibility(View.VISIBLE);
			
			if(shouldShowDeviceType) {
				deviceTypeButton.setVisibility(View.VISIBLE);
				// The label follows isTablet, the value that customTablet holds, not the stored
				// override.
				if(customTablet) {
					deviceTypeButton.setText(getContext().getString(StringResources.device_type_tablet));
				} else {
					deviceTypeButton.setText(getContext().getString(StringResources.device_type_small));
				}
			} else {
				deviceTypeButton.setVisibility(View.GONE);
			}
			
			orientationButton.setVisibility(View.VISIBLE);
			if(landscape) {
				orientationButton.setText(getContext().getString(StringResources.orientation_landscape));
			} else {
				orientationButton.setText(getContext().getString(StringResources.orientation_portrait));
			}
			if(canShowSizeSetting) {
				photoSizeButton.setVisibility(View.VISIBLE);
				// For example a stored 800x600 shows "Photo Size 800x600".
				photoSizeButton.setText("Photo Size " + String.valueOf(w) + "x" + String.valueOf(h));
			} else {
				photoSizeButton.setVisibility(View.GONE);
			}
			// With custom facing on, the flash, focus and fix buttons are hidden and keep whatever
			// text they had before.
			if(customFacing) {
				facingButton.setText(getContext().getString(StringResources.camera) + " " + getContext().getString(StringResources.custom));
				flashButton.setVisibility(View.GONE);
				focusButton.setVisibility(View.GONE);
				fixButton.setVisibility(View.GONE);
			} else {
				facingButton.setText(getContext().getString(StringResources.camera) + " " + getFacingLabel(getContext(), facing));
				flashButton.setVisibility(View.VISIBLE);
				// Values 0 and 1 get their own flash labels and any other value shows off; focus
				// shows fixed in the same way, and fix shows None for anything but 1 or 2.
				if(flash == 0) {
					flashButton.setText(getContext().getString(StringResources.camera) + " " + getContext().getString(StringResources.flash_auto));
				} else if(flash == 1) {
					flashButton.setText(getContext().getString(StringResources.camera) + " " + getContext().getString(StringResources.flash_on));
				} else {
					flashButton.setText(getContext().getString(StringResources.camera) + " " + getContext().getString(StringResources.flash_off));
				}
				focusButton.setVisibility(View.VISIBLE);
				if(focus == 0) {
					focusButton.setText(getContext().getString(StringResources.camera) + " " + getContext().getString(StringResources.focus_auto));
				} else if(focus == 1) {
					focusButton.setText(getContext().getString(StringResources.camera) + " " + getContext().getString(StringResources.focus_continuous));
				} else {
					focusButton.setText(getContext().getString(StringResources.camera) + " " + getContext().getString(StringResources.focus_fixed));
				}
				fixButton.setVisibility(View.VISIBLE);
				if(fix == 1) {
					fixButton.setText("Camera Fix Portrait");
				} else if(fix == 2) {
					fixButton.setText("Camera Fix Landscape");
				} else {
					fixButton.setText("Camera Fix None");
				}
			}
			
			// The troubleshoot button is shown on every redraw that does not hide the page.
			troubleshootButton.setVisibility(View.VISIBLE);
			
			if(showAdminButton) {
				adminButton.setVisibility(View.VISIBLE);
			} else {
				adminButton.setVisibility(View.GONE);
			}
			
			mainLayout.setVisibility(View.VISIBLE);
			
			if (shouldHideFooter) {
				footerLayout.setVisibility(View.GONE);
			} else {
				footerLayout.setVisibility(View.VISIBLE);
			}
		}
		
		updatingUi = false;
	}
	
	/**
	 * Blocks camera configuration changes while the device is authenticated or stored results are
	 * waiting. Both are read before either is checked, and authentication is tested first, so only
	 * its message shows when both hold. A SurveyException from either read blocks with no message.
	 */
	private boolean canProceed() {
		try {
			boolean hasentries = false;
			boolean isauth = false;
			isauth = DeviceIdentityConfig.isDeviceAuthenticated(getContext());
			hasentries = SurveyResultStore.countResults(getContext()) > 0;
			if(isauth) {
				DialogUtils.showMessage(getContext(), StringResources.device_registered_title, StringResources.device_registered_message);
				return false;
			}
			if(hasentries) {
				DialogUtils.showMessage(getContext(), StringResources.pending_results_title, StringResources.pending_results_message);
				return false;
			}
		} catch (SurveyException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Rows 0 and 1 apply at once, even when already active. Any other row returns early if it is
	 * already active, and otherwise applies only after a yes/no dialog naming the new
	 * configuration's title and subtitle along with configuration 0's title. After a successful
	 * write the activity updates its subtitle; a failure there is only logged and the new index
	 * stays stored.
	 */
	private void selectCamera(int index) {
		if(index != 0 && index != 1) {
			// Other configurations are only applied after confirmation
			try {
				if(index == DeviceUtils.getActiveConfigIndex(getContext())) {
					return;
				}
				ConfigFlags oldConfig = DeviceUtils.getConfig(getContext(), 0);
				ConfigFlags newConfig = DeviceUtils.getConfig(getContext(), index);
				
				DialogUtils.showYesNoMessageDialog(getContext(), StringResources.confirm_title, AppStrings.getFormattedString(getContext(), StringResources.camera_config_change_message, newConfig.getTitle(),newConfig.getSubtitle(),oldConfig.getTitle()),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A failed write returns before the subtitle update, so the activity shows
						// the old state, matching what is still stored.
						try {
							DeviceUtils.setActiveConfigIndex(getContext(), index);
						} catch (SurveyException e1) {
							return;
						}
						try {
							getAdminActivity().updateSubtitleVisibility(getContext());
						} catch (SurveyException e) {
							SurveyLog.logSurveyException(GeneralOptionsView.class, e);
						}
					}
				},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			} catch (SurveyException e) {
				return;
			}
		} else {
			try {
				DeviceUtils.setActiveConfigIndex(getContext(), index);
			} catch (SurveyException e1) {
				return;
			}
			try {
				getAdminActivity().updateSubtitleVisibility(getContext());
			} catch (SurveyException e) {
				SurveyLog.logSurveyException(GeneralOptionsView.class, e);
			}
		}
	}
	
	/**
	 * Maps a camera facing value to its label; anything other than back or front gets the "other"
	 * label. Camera.CameraInfo requires API level 9, which the annotation tells lint.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private String facingLabel(Context context, int i) {
		if(i == Camera.CameraInfo.CAMERA_FACING_BACK) {
			return context.getString(StringResources.camera_facing_back);
		} else if(i == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return context.getString(StringResources.camera_facing_front);
		} else {
			return context.getString(StringResources.camera_facing_other);
		}
    }
	
	/**
	 * Counts the cameras with Camera.getNumberOfCameras, also API level 9; getCameraCount exposes
	 * it.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private int countCameras() {
    	return Camera.getNumberOfCameras();
    }
	
	/**
	 * Relaunches the app through its own launcher intent. FLAG_ACTIVITY_NEW_TASK lets the intent
	 * start the activity as the root of a task, and CLEAR_TOP removes activities above an existing
	 * copy. Finishing the admin activity before startActivity is allowed, because the finished
	 * activity object can still start the intent.
	 */
	private void restartApp() {
		Intent mStartActivity = getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName());
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getAdminActivity().finish();
	    getAdminActivity().startActivity(mStartActivity);
	}
	
	/**
	 * For each button this removes its listener, then sets the listener field and the view field
	 * to null so neither can be reached through this object. After this runs, any listener
	 * callback or refreshUi call would meet null fields, so it must come after the page is done
	 * being used.
	 */
	@Override
	protected void releaseViews() {
		deleteSurveysButton.setOnClickListener(null);deleteSurveysListener=null;deleteSurveysButton=null;
		deleteResultsButton.setOnClickListener(null);deleteResultsListener=null;deleteResultsButton=null;
		troubleshootButton.setOnClickListener(null);troubleshootListener=null;troubleshootButton=null;
		adminButton.setOnClickListener(null);cameraSelectListener=null;adminButton=null;
		fixButton.setOnClickListener(null);cameraFixListener=null;fixButton=null;
		facingButton.setOnClickListener(null);cameraFacingListener=null;facingButton=null;
		flashButton.setOnClickListener(null);cameraFlashListener=null;flashButton=null;
		photoSizeButton.setOnClickListener(null);photoSizeListener=null;photoSizeButton=null;
		orientationButton.setOnClickListener(null);orientationListener=null;orientationButton=null;
		deviceTypeButton.setOnClickListener(null);deviceTypeListener=null;deviceTypeButton=null;
		cameraSectionLayout=null;
		checkReport.setOnClickListener(null);reportCheckListener=null;checkReport=null;
		checkGps.setOnCheckedChangeListener(null);gpsCheckListener=null;checkGps=null;
		checkSurvey.setOnCheckedChangeListener(null);surveyCheckListener=null;checkSurvey=null;
		cameraLayout=null;
		settingsLayout=null;
		footerLayout=null;
		mainLayout=null;
	}

	public int getCameraCount() {
		return countCameras();
	}

	/**
	 * Public wrapper over facingLabel; refreshUi uses it to build the facing button's label.
	 */
	public String getFacingLabel(Context context, int i) {
		return facingLabel(context,i);
	}
}
