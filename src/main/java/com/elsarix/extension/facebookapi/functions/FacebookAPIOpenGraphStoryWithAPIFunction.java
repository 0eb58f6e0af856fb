/*
 * Posts an Open Graph story as one batched Graph request. The batch holds an optional staging
 * image upload, the creation of the OG object, and the action that references it. Entries are
 * named so later ones can point at earlier results through "{result=name:$.path}" expressions,
 * which is why they are added in upload, object, action order. The upload and object callbacks
 * report only errors, while the action callback reports the new action id. Each callback
 * dispatches through the callback name stored by the most recent call.
 */
package com.elsarix.extension.facebookapi.functions;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.facebookapi.FacebookAPIContext;
import com.elsarix.extension.facebookapi.FacebookAPIExtension;
import com.elsarix.extension.facebookapi.events.FacebookAPIEvent;
import com.elsarix.extension.facebookapi.util.FREUtils;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Posts an Open Graph story, optionally with a photo
 * 
 */
public class FacebookAPIOpenGraphStoryWithAPIFunction implements FREFunction 
{
	public static final String TAG 			= FacebookAPIExtension.ID + "::" + FacebookAPIOpenGraphStoryWithAPIFunction.class.getSimpleName();

	// callback of the latest call, used by all request callbacks
	protected String _currentCallback		= "";
	
	/**
	 * Sends the event to the context addressed to _currentCallback.
	 */
	public final void dispatchResult( String eventType, String result, String error )
	{
		((FacebookAPIContext)FacebookAPIExtension.context).dispatchEvent( eventType, result, error, _currentCallback ); 
	}
	
	
	
	@Override
	public FREObject call(FREContext context, FREObject[] passedArgs) 
	{
		FREObject 				result						= null;
		FacebookAPIContext 		apiContext				= ((FacebookAPIContext)FacebookAPIExtension.context);
		Boolean 				isUploadingImage			= false;
		
		try
		{
			// Arguments 0 and 1 become one bundle; the story fields below are read from it by key.
			Bundle 				dataBundle					= FREUtils.FREKeyValueArraysToBundle( (FREArray)passedArgs[0], (FREArray)passedArgs[1]);
			String 				callback					= FREUtils.FREObjectToString(passedArgs[2]);
			_currentCallback								= callback;
			
			Bitmap 				imageToSend					= null;
			// The image is optional: with three arguments the story is posted without an upload.
			if (passedArgs.length > 3)
			{
				imageToSend									= FREUtils.FREBitmapDataObjectToBitmap( passedArgs[3] );
			}			
			
			//
			// Read the story data
			//	
			String 			ogNamespace					= dataBundle.getString("namespace");
			String 			objectName					= dataBundle.getString("object");
			String 			actionName					= dataBundle.getString("action");
			// For namespace "myapp" and object "meal" this gives "myapp:meal".
			String 			ogType						= ogNamespace+":"+objectName;
			// Both flag keys must be present; a missing one yields null, equalsIgnoreCase throws,
			// nothing is sent and null is returned.
			Boolean 		userGeneratedImage			= dataBundle.getString("isUserGeneratedImageStr").equalsIgnoreCase("true");
			Boolean 		explicitlyShared			= dataBundle.getString("explicitlySharedStr").equalsIgnoreCase("true");
			
			
			
			// collect multiple requests into one RequestBatch
			RequestBatch requestBatch 					= new RequestBatch();
			
			// check if we're actually posting an image
			if (imageToSend != null)
			{
				isUploadingImage						= true;
				Bundle 		parameters					= new Bundle();
	
				// Success is silent here because the upload's URI is consumed by the object entry,
				// not by AIR.
				Request.Callback imageCallback 			= new Request.Callback() {
			        @Override
			        public void onCompleted(Response response) 
			        {
			        	FacebookRequestError error	= response.getError();
			        	
			        	if (error != null)
			        	{
			        		Log.i( TAG, "Error uploading staging image: "+ error.getErrorMessage() );
			        		dispatchResult( FacebookAPIEvent.GRAPH_REQUEST_ERROR, null, error.getErrorMessage() );
			        	}
			        }
			    };
			    
				Request imageRequest 					= Request.newUploadStagingResourceWithImageRequest( apiContext.getSession(), imageToSend, imageCallback );
				
				// This name must match the one in the expression below; renaming one without the
				// other breaks the object's image.
				imageRequest.setBatchEntryName("imageUpload");
				
				requestBatch.add(imageRequest);
			}
			
			
			
			// CREATE THE OBJECT REQUEST BUILDER TO BE USED IN THE BATCH REQUEST
			Request.Callback objectCallback 			= new Request.Callback()
			{
		        @Override
		        public void onCompleted(Response response) 
		        {
		        	FacebookRequestError error	= response.getError();
		        	
		        	if (error != null)
		        	{
		        		Log.i( TAG, "Error creating OG object: "+ error.getErrorMessage() );
		        		dispatchResult( FacebookAPIEvent.GRAPH_REQUEST_ERROR, null, error.getErrorMessage() );
		        	}
		        }
		    };
			
		    
			OpenGraphObject object 		= OpenGraphObject.Factory.createForPost( ogType );
			object.setTitle( dataBundle.getString("title") );
			object.setUrl( dataBundle.getString("link") );
			object.setDescription( dataBundle.getString("description") );
			String imageUrl				= dataBundle.getString("imageUrl");
			
			// The object gets an image when a bitmap is uploaded or imageUrl is non-empty;
			// otherwise it has no image property.
			if (isUploadingImage || (imageUrl != null && !imageUrl.isEmpty()))
			{
				// Batch expression resolved server-side to the URI returned by the imageUpload
				// entry; with no bitmap the caller's image URL is used.
				String expression		= isUploadingImage ? "{result=imageUpload:$.uri}" : imageUrl;
				GraphObject gImage 		= GraphObject.Factory.create();
				gImage.setProperty("url", expression);
				// The user_generated flag is only attached when an image exists.
				if (userGeneratedImage) gImage.setProperty("user_generated", true);
				
				GraphObjectList<GraphObject> images = GraphObject.Factory.createList( GraphObject.class );
				images.add( gImage );
				object.setImage( images );
			}
			
			// now we're ready to create the Request
			Request objectRequest = Request.newPostOpenGraphObjectRequest( apiContext.getSession(), object, objectCallback );			
			
			// Referenced by "objectCreate" in the action's property below.
			objectRequest.setBatchEntryName("objectCreate");
			
			requestBatch.add( objectRequest );
			
			
			OpenGraphAction action 		= OpenGraphAction.Factory.createForPost( ogNamespace+":"+actionName );
			// The property is named after the object type, such as "meal", and resolves to the
			// created object's id.
			action.setProperty( objectName, "{result=objectCreate:$.id}" );
		
			// An empty userMessage is treated like a missing one.
			if ((dataBundle.getString("userMessage") != null) && !dataBundle.getString("userMessage").isEmpty())
			{
				action.setMessage( dataBundle.getString("userMessage") );
			}			

			if (explicitlyShared)
			{
				// Explicit sharing is set both as a raw property and through the setter.
				action.setProperty( "fb:explicitly_shared", "true" );
				action.setExplicitlyShared( true );
			}
			
			if ((dataBundle.getString("friends") != null) && !dataBundle.getString("friends").isEmpty())
			{
				String friendStr = dataBundle.getString("friends");
            	// "1,2" yields two tags with ids "1" and "2"; entries are not trimmed, so "1, 2"
            	// gives " 2".
            	String[] friendIds = friendStr.split(",");

				List<GraphUser> friends = new ArrayList<GraphUser>();			
				for (int i = 0; i < friendIds.length; i++)
				{
					GraphUser user = GraphObject.Factory.create(GraphUser.class);
					user.setId( friendIds[i] );
					friends.add( user );
				}
				action.setTags( friends );
			}
			
			// The place is attached only for a non-empty placeId.
			if ((dataBundle.getString("placeId") != null) && !dataBundle.getString("placeId").isEmpty())
			{
				GraphPlace place	= GraphObject.Factory.create( GraphPlace.class );
				place.setId( dataBundle.getString("placeId") );
				action.setPlace( place );
			}
			
			Request.Callback actionCallback 			= new Request.Callback()
			{
		        @Override
		        public void onCompleted(Response response) 
		        {
		        	FacebookRequestError error	= response.getError();
		        	
		        	if (error != null)
		        	{
		        		Log.i( TAG, "Error creating OG action: "+ error.getErrorMessage() );
		        		dispatchResult( FacebookAPIEvent.GRAPH_REQUEST_ERROR, null, error.getErrorMessage() );
		        	}
		        	else
		        	{
		        		
		        		try 
		        		{
							// A response without "id" raises JSONException, reported below as an
							// error event.
							String actionId	= response.getGraphObject().getInnerJSONObject().getString( "id" );
		        			// For action id 123 this yields {"postId": "123", "isOpenGraphStory":
		        			// true}.
		        			String result	= "{ \"postId\": \""+actionId+"\", \"isOpenGraphStory\": true  }";
							
							dispatchResult( FacebookAPIEvent.GRAPH_REQUEST_COMPLETED, result, null );
						}
		        		catch (JSONException ex) 
						{
		        			Log.i( TAG, "Error creating OG action (JSON error): "+ ex.getMessage() );
			        		dispatchResult( FacebookAPIEvent.GRAPH_REQUEST_ERROR, null, ex.getMessage() );
						}
		        	}
		        }
		    };
		    
		    
			// No batch entry name is set because no expression refers to the action.
			Request actionRequest = Request.newPostOpenGraphActionRequest( apiContext.getSession(), action, actionCallback );
			
			requestBatch.add( actionRequest );
			
			// Returns at once; callbacks fire later, and since each reports its own error, one
			// failure can yield more than one error event.
			requestBatch.executeAsync();
			
			// True means the batch was started, not that the story was posted.
			result 										= FREObject.newObject( true );		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return result;
	}
}
